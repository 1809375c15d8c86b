package ru.valrorix.rpmobile.vpn

import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Слушает маяки шлюзов ([ShareService]) в локальной сети и отдаёт каждый как [ShareTarget]
 * в [onFound] — на главном потоке. Маяк приходит раз в несколько секунд, повторы не отсеиваются.
 */
class ShareDiscovery(private val onFound: (ShareTarget) -> Unit) {
    @Volatile private var socket: DatagramSocket? = null
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        if (socket != null) return
        // A port that is taken (another listener) leaves discovery off; the screen still works by
        // QR code or manual entry.
        val listener = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress(PORT))
            }
        }.getOrNull() ?: return
        socket = listener
        thread(isDaemon = true, name = "share-discovery") {
            val buffer = ByteArray(1024)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    listener.receive(packet)
                } catch (_: Exception) {
                    return@thread // stop() закрыл сокет
                }
                val target = ShareLink.decode(String(packet.data, 0, packet.length)) ?: continue
                main.post { onFound(target) }
            }
        }
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    companion object {
        /** UDP-порт маяков. */
        const val PORT = 41080
    }
}
