package ru.valrorix.rpmobile.stubs
// Stand-in for the system's VPN interface (TUN device, socket protection); test class path only.

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowService
import org.robolectric.util.ReflectionHelpers

/** The last interface a VpnService.Builder established: its settings and its descriptor's file. */
object VpnInterface {
    @Volatile var builder: VpnService.Builder? = null
    @Volatile var device: File? = null
    @Volatile var tun: TunDescriptor? = null

    /** The builder's VpnConfig field (addresses, routes, dnsServers, allowed/disallowedApplications). */
    fun <T> setting(name: String): T = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(builder, "mConfig"), name)

    private val netIds = AtomicInteger(100)
    private val connectivity get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    /** While an interface is up, ConnectivityManager lists a network with TRANSPORT_VPN for it. */
    internal fun networkUp(): Network = ShadowNetwork.newInstance(netIds.getAndIncrement()).also { network ->
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.addNetwork(network, info)
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
    }

    internal fun networkDown(network: Network) = connectivity.removeNetwork(network)
}

/**
 * The String overloads parse with libcore's InetAddress.parseNumericAddress, which the JVM lacks;
 * here they hand the parsed literal to the InetAddress overloads.
 * establish(): the system would create a TUN device; here a named pipe opened read-write
 * stands for it, so the descriptor blocks on read and takes writes like a TUN; the interface's
 * network is listed while it is open.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    /** The per-app lists check each package with a system service the host lacks: taken as installed. */
    @Implementation
    protected fun verifyApp(packageName: String): Boolean = true

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val fifo = File.createTempFile("tun", null).also { it.delete(); it.deleteOnExit() }
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        VpnInterface.builder = real
        VpnInterface.device = fifo
        return TunDescriptor(ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE))
            .also { VpnInterface.tun = it }
    }
}

/**
 * detachFd() as Android does it (Robolectric's file-backed descriptors can't): the caller
 * (wg-go) takes the number, and close() no longer closes it.
 */
class TunDescriptor(private val tun: ParcelFileDescriptor) : ParcelFileDescriptor(tun) {
    @Volatile private var detached = false
    private val network = VpnInterface.networkUp()

    override fun detachFd(): Int {
        detached = true
        return tun.fd
    }

    override fun close() {
        if (detached) return
        super.close()
        VpnInterface.networkDown(network)
    }

    /** The owner closing the number it took (wg-go on turn-off). */
    fun release() {
        detached = false
        close()
    }
}

/**
 * VPN consent (given, as after the user's first «OK»), socket protection and underlying
 * networks: the system grants them to the VPN app.
 */
@Implements(VpnService::class)
class ShadowVpnHost : ShadowService() {
    companion object {
        @JvmStatic @Implementation
        fun prepare(context: Context): Intent? = null
    }

    @Implementation
    protected fun protect(socket: Int): Boolean = true

    @Implementation
    protected fun protect(socket: Socket): Boolean = true

    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    protected fun setUnderlyingNetworks(networks: Array<Network>?): Boolean = true
}
