package ru.valrorix.rpmobile.stubs
// Stand-in for the system's VPN interface (VpnService.Builder); test class path only.

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric has no VPN system service behind VpnService.Builder.establish(), the Builder's
 * String overloads call libcore's InetAddress.parseNumericAddress, which the JDK lacks, and
 * addDisallowedApplication asks a system package service the Builder doesn't get here. With this
 * shadow (@Config(shadows = [ShadowVpnServiceBuilder::class])) those overloads parse the numeric
 * address with the JDK and go on to the InetAddress ones, addDisallowedApplication takes the name
 * unchecked, and establish() hands out a descriptor of a fresh temporary file in place of the TUN
 * device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
