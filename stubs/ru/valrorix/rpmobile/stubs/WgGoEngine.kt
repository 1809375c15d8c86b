package ru.valrorix.rpmobile.stubs
// Stand-in for the WireGuard library's native engine (libwg-go.so), which cannot load on the JVM; test class path only.

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.util.SharedLibraryLoader
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * What wg-go holds for the one running tunnel: the userspace (UAPI) configuration GoBackend
 * handed to wgTurnOn, and the traffic counters it reports back through wgGetConfig.
 */
object WgGoEngine {
    @Volatile var config: String? = null
    @Volatile var rxBytes = 0L
    @Volatile var txBytes = 0L
    @Volatile var handshakeSec = 0L
    private var nextHandle = 1

    internal fun turnOn(settings: String): Int = synchronized(this) { config = settings; nextHandle++ }

    internal fun turnOff() {
        config = null
        VpnInterface.tun?.release()
    }

    /** The UAPI "get" answer: one block per peer of the running configuration. */
    internal fun get(): String? = config?.lines()?.filter { it.startsWith("public_key=") }?.joinToString("\n") {
        "$it\nrx_bytes=$rxBytes\ntx_bytes=$txBytes\nlast_handshake_time_sec=$handshakeSec\nlast_handshake_time_nsec=0"
    }
}

/** GoBackend's native methods, answered by [WgGoEngine]; main code keeps the real GoBackend. */
@Implements(GoBackend::class)
class ShadowGoBackend {
    @RealObject lateinit var real: GoBackend

    /**
     * The real constructor, then what the system does when GoBackend first starts its
     * VpnService: create it (Robolectric leaves started services uncreated).
     */
    @Implementation
    fun __constructor__(context: Context) {
        Shadow.invokeConstructor(GoBackend::class.java, real, ClassParameter.from(Context::class.java, context))
        val create = Runnable { Robolectric.buildService(GoBackend.VpnService::class.java).create() }
        if (Looper.myLooper() == Looper.getMainLooper()) create.run() else Handler(Looper.getMainLooper()).post(create)
    }

    companion object {
        @JvmStatic @Implementation
        fun wgTurnOn(ifName: String, tunFd: Int, settings: String): Int = WgGoEngine.turnOn(settings)

        @JvmStatic @Implementation
        fun wgTurnOff(handle: Int) = WgGoEngine.turnOff()

        @JvmStatic @Implementation
        fun wgGetConfig(handle: Int): String? = WgGoEngine.get()

        @JvmStatic @Implementation
        fun wgGetSocketV4(handle: Int): Int = -1

        @JvmStatic @Implementation
        fun wgGetSocketV6(handle: Int): Int = -1

        @JvmStatic @Implementation
        fun wgVersion(): String = "stand-in"
    }
}

/** Loading libwg-go.so: nothing to load, the engine is [WgGoEngine]. */
@Implements(SharedLibraryLoader::class)
class ShadowSharedLibraryLoader {
    companion object {
        @JvmStatic @Implementation
        fun loadSharedLibrary(context: Context, libName: String) = Unit
    }
}
