package ru.valrorix.rpmobile.vpn

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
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
    private val cloudflare = defaultSpeedEndpoints.first()

    @Test
    fun aFailedUploadIsANoteAndASilentHostFailsTheTest() = runBlocking<Unit> {
        val noUpload = measureSpeed(cloudflare.copy(uploadUrl = "https://down.example/__up"), null, "") {}
        assertEquals(null to "отдача не измерена", noUpload.uploadMbps to noUpload.note)
        assertThrows(IOException::class.java) { runBlocking { measureSpeed(cloudflare.copy(host = "down.example"), null, "") {} } }
    }

    @Test
    fun cancelStopsADownloadMidway() = runBlocking {
        val endless = customSpeedEndpoint("https://speed.cloudflare.com/__down?bytes=${Long.MAX_VALUE}")!!.copy(downloadBytes = Long.MAX_VALUE)
        val test = async(Dispatchers.Default) { measureSpeed(endless, null, "") {} }
        delay(1000)
        test.cancel()
        val ended = withTimeout(20_000) { runCatching { test.await() } }
        assertTrue(ended.exceptionOrNull() is CancellationException)
    }
}
