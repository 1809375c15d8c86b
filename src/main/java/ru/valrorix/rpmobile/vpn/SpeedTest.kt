/*
 * Measures TCP latency and download and upload throughput, optionally over a given Android
 * Network. Each suspend function moves to Dispatchers.IO and checks for coroutine cancellation
 * inside its loop. Each one throws IOException when it gets no usable measurement. download and
 * upload turn byte counts and elapsed nanoseconds into Mbit/s through throughputMbps.
 */
package ru.valrorix.rpmobile.vpn

import android.net.Network
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/** Замеры скорости и пинга, при необходимости через заданную сеть [Network]. */
object SpeedTest {

    const val PING_ATTEMPTS = 5
    const val UPLOAD_BYTES = 8L * 1024 * 1024

    /**
     * Пинг через TCP-рукопожатие с хостом на порт 443.
     * Возвращает пару: средний RTT и джиттер (стандартное отклонение), в мс.
     */
    suspend fun ping(
        host: String,
        attempts: Int = PING_ATTEMPTS,
        network: Network? = null,
    ): Pair<Double, Double> = withContext(Dispatchers.IO) {
        // The given network resolves the name first, and the system resolver is used when there is
        // no network or it returns no address.
        val address = network?.getAllByName(host)?.firstOrNull() ?: InetAddress.getByName(host)
        val hostSamples = (1..attempts).mapNotNull {
            // Перед каждой попыткой проверяем отмену корутины
            currentCoroutineContext().ensureActive()
            // runCatching wraps only the socket work, so a refused or timed-out attempt becomes
            // null and mapNotNull drops it. The cancellation check above stays outside it and
            // still propagates.
            runCatching {
                Socket().use { socket ->
                    network?.bindSocket(socket)
                    val start = System.nanoTime()
                    socket.connect(InetSocketAddress(address, 443), 3000)
                    val end = System.nanoTime()
                    (end - start) / 1_000_000.0
                }
            }.getOrNull()
        }
        if (hostSamples.isEmpty()) {
            throw IOException("Хост не отвечает на TCP 443")
        }
        val mean = hostSamples.average()
        val jitter = if (hostSamples.size > 1) {
            // This is the population standard deviation. For example, samples of 10 and 20 ms give
            // a mean of 15 and a jitter of sqrt((25+25)/2) = 5 ms.
            sqrt(hostSamples.sumOf { (it - mean) * (it - mean) } / hostSamples.size)
        } else 0.0
        mean to jitter
    }

    /**
     * Загрузка: читаем ответ эндпоинта, пока не наберём [SpeedEndpoint.downloadBytes] байт.
     * Возвращает скорость в Мбит/с по фактическим байтам/времени.
     */
    suspend fun download(endpoint: SpeedEndpoint, network: Network? = null): Double = withContext(Dispatchers.IO) {
        // Отмена проверяется в каждой итерации чтения
        val url = URL(endpoint.downloadUrl)
        val connection = ((network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            // Asking for identity encoding keeps the counted bytes equal to the bytes actually
            // transferred.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            connection.connect()
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            connection.inputStream.use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                var firstByteNanos = 0L
                var read: Int
                // Reading stops at downloadBytes or at end of stream, whichever comes first. The
                // final read can push total past downloadBytes by up to one buffer.
                while (total < endpoint.downloadBytes) {
                    currentCoroutineContext().ensureActive()
                    read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // Timing starts at the first non-empty read, so connection setup and server
                    // think time are left out.
                    if (firstByteNanos == 0L) firstByteNanos = System.nanoTime()
                    total += read
                }
                val elapsed = System.nanoTime() - firstByteNanos
                // If nothing arrived, total stays 0, so the minimum-size check rejects the run.
                if (total < MIN_DOWNLOAD_BYTES || elapsed <= 0) {
                    throw IOException("Получено слишком мало данных")
                }
                throughputMbps(total, elapsed)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Отдача: потоком шлём [UPLOAD_BYTES] нулевых байт в эндпоинт.
     * Время считается от подключения до получения кода ответа.
     */
    suspend fun upload(endpoint: SpeedEndpoint, network: Network? = null): Double = withContext(Dispatchers.IO) {
        val uploadUrl = endpoint.uploadUrl ?: throw IllegalStateException("Площадка без отдачи")
        val url = URL(uploadUrl)
        val connection = ((network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // A fixed length sends Content-Length up front and streams the body without buffering
            // it.
            setFixedLengthStreamingMode(UPLOAD_BYTES)
            setRequestProperty("Content-Type", "application/octet-stream")
            connectTimeout = 10_000
            readTimeout = 30_000
        }
        // The buffer is never filled, so zeros are sent. 8 MiB / 64 KiB gives 128 full chunks.
        val buffer = ByteArray(64 * 1024)
        try {
            connection.connect()
            // The clock covers the writes plus the wait for the response code.
            val start = System.nanoTime()
            connection.outputStream.use { out ->
                var remaining = UPLOAD_BYTES
                while (remaining > 0) {
                    currentCoroutineContext().ensureActive()
                    val chunk = minOf(buffer.size.toLong(), remaining).toInt()
                    out.write(buffer, 0, chunk)
                    remaining -= chunk
                }
                out.flush()
            }
            val code = connection.responseCode
            val elapsed = System.nanoTime() - start
            if (code !in 200..299) throw IOException("HTTP $code")
            throughputMbps(UPLOAD_BYTES, elapsed)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Converts bytes and nanoseconds to Mbit/s. For example, 10,485,760 bytes in 2,000,000,000 ns
     * gives 83,886,080 bits / 2 s ≈ 41.94 Mbit/s.
     */
    fun throughputMbps(bytes: Long, nanos: Long): Double =
        if (nanos <= 0) 0.0 else bytes * 8.0 * 1e9 / nanos / 1e6

    /**
     * Downloads shorter than 8 KiB are rejected as too small to time.
     */
    private const val MIN_DOWNLOAD_BYTES = 8 * 1024L
}
