/*
 * Tests measureSpeed against the ServerStandIn rule, starting from the first entry of
 * defaultSpeedEndpoints. A failing upload only adds a note to the result, while a host that does
 * not answer makes the whole measurement throw IOException. Cancelling the coroutine must end a
 * download that would otherwise never finish.
 */
package ru.valrorix.rpmobile.vpn

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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
        // The upload URL is replaced so only the upload fails. The result still comes back, with a
        // null uploadMbps and a note saying the upload was not measured.
        val noUpload = measureSpeed(cloudflare.copy(uploadUrl = "https://down.example/__up"), null, "") {}
        assertEquals(null to "отдача не измерена", noUpload.uploadMbps to noUpload.note)
        // Here the host itself is replaced. The nested runBlocking is needed because assertThrows
        // takes a plain lambda, not a suspending one.
        assertThrows(IOException::class.java) { runBlocking { measureSpeed(cloudflare.copy(host = "down.example"), null, "") {} } }
    }

    @Test
    fun cancelStopsADownloadMidway() = runBlocking {
        // Both the URL's byte count and downloadBytes are Long.MAX_VALUE, so only cancellation can
        // end the download.
        val endless = customSpeedEndpoint("https://speed.cloudflare.com/__down?bytes=${Long.MAX_VALUE}")!!.copy(downloadBytes = Long.MAX_VALUE)
        val downloading = CompletableDeferred<Unit>()
        // The progress callback completes the deferred, which tells the test the download has
        // begun.
        val test = launch(Dispatchers.Default) { measureSpeed(endless, null, "") { downloading.complete(Unit) } }
        downloading.await()
        // The pause lets the read loop run for a while before the cancel.
        delay(500)
        test.cancel()
        // the endless download ends only if its read loop honours the cancel
        withTimeout(20_000) { test.join() }
    }
}
