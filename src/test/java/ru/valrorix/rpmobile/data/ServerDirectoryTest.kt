/*
 * Fills both cluster directory pages on ServerStandIn and fetches them through ServerDirectory. It
 * checks the grouping and the merge into the default groups. It then shows that one missing page
 * makes the whole fetch return null.
 */
package ru.valrorix.rpmobile.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.stubs.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class ServerDirectoryTest {
    @get:Rule val servers = ServerStandIn()

    @Test
    fun refreshReadsBothPagesAndMergesThemIntoTheGroups() = runBlocking {
        // The hosts come out of order and the cluster root itself is listed, so both the sorting
        // and the dropping of duplicates are visible in the result.
        servers.directory["eu.alivevpn.com"] = listOf("nl-10.alivevpn.com", "nl-2.alivevpn.com", "eu.alivevpn.com", "nl-1-spb-1.alivevpn.com")
        // These two hosts differ only in case and collapse into one; this page does not list its
        // root, yet the root still leads the group.
        servers.directory["ru-5.atomintersoft.com"] = listOf("ru-5-1.atomintersoft.com", "RU-5-1.atomintersoft.com")
        val fetched = ServerDirectory.fetch(ApplicationProvider.getApplicationContext())!!
        // each page names its cluster root: root first, numbers in order, "-spb-" hosts apart, no duplicates
        assertEquals(
            listOf(
                listOf("eu.alivevpn.com", "nl-2.alivevpn.com", "nl-10.alivevpn.com"),
                listOf("ru-5.atomintersoft.com", "ru-5-1.atomintersoft.com"),
                listOf("nl-1-spb-1.alivevpn.com"),
            ),
            fetched.map { it.hosts },
        )
        // The merge over defaultServerGroups must keep every fetched group unchanged.
        val merged = ServerDirectory.merge(defaultServerGroups, fetched)
        assertTrue(merged.containsAll(fetched))
        // The single pinned group must come right after the first fetched cluster.
        assertEquals(pinnedServerGroups.single(), merged[merged.indexOf(fetched[0]) + 1])

        // one page missing: no partial list
        servers.directory.remove("ru-5.atomintersoft.com")
        // fetch also accepts a null context and still reports the missing page as null.
        assertNull(ServerDirectory.fetch(null))
    }
}
