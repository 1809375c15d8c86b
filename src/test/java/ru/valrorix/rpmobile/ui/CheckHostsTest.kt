package ru.valrorix.rpmobile.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.valrorix.rpmobile.stubs.ServerStandIn

class CheckHostsTest {
    @get:Rule val servers = ServerStandIn()

    @Test
    fun hostsAreOnlineWithLatencyOrOfflineWithoutIt() = runBlocking {
        val (online, down, unknown) = checkHosts(listOf("nl-1.alpha-net.example", "down.example", "nowhere.example"))
        assertEquals(Triple("nl-1.alpha-net.example", ServerStandIn.ADDRESS, true), online.first)
        assertTrue(online.second >= 0)
        // resolves, but nothing listens on 443 / does not resolve at all
        assertEquals(Triple("down.example", "127.0.8.2", false) to -1L, down)
        assertEquals(Triple("nowhere.example", null, false) to -1L, unknown)
    }
}
