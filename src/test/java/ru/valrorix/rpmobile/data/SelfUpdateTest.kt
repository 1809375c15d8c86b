/*
 * Publishes update metadata on ServerStandIn and checks that SelfUpdate.check offers version code
 * 22 with its name, download URL and changelog. Once code 21 is published instead, check returns
 * null.
 */
package ru.valrorix.rpmobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.stubs.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    @get:Rule val servers = ServerStandIn()

    @Test
    fun onlyANewerVersionIsOffered() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        servers.publishUpdate(22, "1.5.0", "Исправления")
        val info = SelfUpdate.check(context)!!
        // Putting the three fields in one list compares them in a single assertion; the expected
        // URL contains the version name.
        assertEquals(listOf("1.5.0", "https://updates.example/files/app/RPmobile-1.5.0.apk", "Исправления"), listOf(info.versionName, info.url, info.changelog))
        // Publishing again replaces the earlier offer, this time without a changelog.
        servers.publishUpdate(21, "1.4.6")
        assertNull(SelfUpdate.check(context))
    }
}
