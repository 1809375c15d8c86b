package ru.valrorix.rpmobile.vpn

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.stubs.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    @get:Rule val servers = ServerStandIn()

    @Test
    fun pingDownloadAndUploadMeasureTheSpeedHost() = runBlocking<Unit> {
        val endpoint = defaultSpeedEndpoints.first()
        val (ping, jitter) = SpeedTest.ping(endpoint.host)
        assertTrue(ping > 0 && jitter >= 0)
        assertTrue(SpeedTest.download(endpoint) > 0 && SpeedTest.upload(endpoint) > 0)
        assertThrows(IllegalStateException::class.java) { runBlocking { SpeedTest.upload(defaultSpeedEndpoints[1]) } }
        assertThrows(IOException::class.java) { runBlocking { SpeedTest.ping("down.example", attempts = 2) } }
    }

    @Test
    fun cancelStopsADownloadMidway() = runBlocking {
        val endless = customSpeedEndpoint("https://speed.cloudflare.com/__down?bytes=${Long.MAX_VALUE}")!!.copy(downloadBytes = Long.MAX_VALUE)
        val download = async(Dispatchers.Default) { SpeedTest.download(endless) }
        delay(500)
        download.cancel()
        val ended = withTimeout(20_000) { runCatching { download.await() } }
        assertTrue(ended.exceptionOrNull() is CancellationException)
    }
}
