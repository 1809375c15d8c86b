/*
 * Keeps one shared record of the tunnel's phase, byte counters and a recent log, so tunnel code
 * can write it and observers can collect it. Each status method replaces the whole Status, so
 * fields left over from an earlier phase are never carried forward. failed also writes its message
 * to the log. Byte counts live in atomic longs and are read as a Traffic value only when
 * trafficSnapshot is called.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide state of the L2TP tunnel (singleton), exposed as [StateFlow]s.
 */
object L2tpState {

    enum class Phase { IDLE, CONNECTING, CONNECTED, ERROR }

    data class Status(
        val phase: Phase = Phase.IDLE,
        val step: String = "",
        val address: String? = null,
        val dns: List<String> = emptyList(),
        val routeCount: Int = 0,
        val fullTunnel: Boolean = true,
        val connectedAt: Long = 0L,
        val certificate: ServerCertificate? = null,
    )

    data class Traffic(
        val rxBytes: Long = 0L,
        val txBytes: Long = 0L,
        val lastRxMillis: Long = 0L,
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()

    private val rxBytes = AtomicLong()
    private val txBytes = AtomicLong()

    /** System time (ms) of the last inbound packet. */
    @Volatile
    private var lastRxMillis: Long = 0L

    fun addRx(bytes: Int) {
        rxBytes.addAndGet(bytes.toLong())
        // Only inbound traffic updates this timestamp; addTx leaves it unchanged.
        lastRxMillis = System.currentTimeMillis()
    }

    fun addTx(bytes: Int) {
        txBytes.addAndGet(bytes.toLong())
    }

    /**
     * Resets the counters only; status and log keep their values.
     */
    fun resetTraffic() {
        rxBytes.set(0)
        txBytes.set(0)
        lastRxMillis = 0L
    }

    fun trafficSnapshot(): Traffic = Traffic(rxBytes.get(), txBytes.get(), lastRxMillis)

    fun connecting(step: String) {
        // A fresh Status resets address, DNS, route count, certificate and connectedAt to their
        // defaults.
        _status.value = Status(phase = Phase.CONNECTING, step = step)
    }

    fun connected(address: String?, dns: List<String>, routeCount: Int, fullTunnel: Boolean) {
        // connectedAt is wall-clock milliseconds taken when this state is set.
        _status.value = Status(
            phase = Phase.CONNECTED,
            step = "Подключено",
            address = address,
            dns = dns,
            routeCount = routeCount,
            fullTunnel = fullTunnel,
            connectedAt = System.currentTimeMillis(),
        )
    }

    fun failed(message: String, certificate: ServerCertificate? = null) {
        _status.value = Status(phase = Phase.ERROR, step = message, certificate = certificate)
        append(message)
    }

    fun idle() {
        _status.value = Status()
    }

    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun append(line: String) {
        val entry = "${timeFormat.format(Date())}  $line"
        Log.i("L2tpTunnel", entry)
        // Appends and then keeps the newest 250 entries, so with 250 stored the oldest one is
        // dropped.
        _log.value = (_log.value + entry).takeLast(250)
    }

    fun clearLog() {
        _log.value = emptyList()
    }
}
