/*
 * Runs AccountRepository.fetch against the ServerStandIn rule. One test signs in with one package
 * on offer and checks that the signed-in page still ends as the site-unavailable failure. The
 * other checks that a session the site never issued comes back as LoggedOut.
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
class AccountRepositoryTest {
    @get:Rule val servers = ServerStandIn()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun signedInPageEndsAsFailureWhileTheParserStringsAreBlank() = runBlocking {
        servers.packages = listOf(AccountPackage(orderNumber = "1001", plan = "Стандарт", server = "nl-1.alpha-net.example",
            protocols = listOf("L2TP"), username = "u1", password = "p1", expiresText = "31.12.2026", status = "Доступ разрешен"))
        // The !! fails the test right here if signIn returns null, which is what it gives for a
        // wrong password in the test below.
        val cookie = servers.signIn()!!
        // parsePackages' select("") is blanked: jsoup rejects it, both attempts throw
        assertEquals(AccountRepository.Result.Failure("Сайт временно недоступен"), AccountRepository.fetch(cookie, context))
    }

    @Test
    fun sessionTheSiteDidNotIssueIsLoggedOut() = runBlocking {
        assertNull(servers.signIn(password = "wrong"))
        // The forged cookie goes straight to fetch; the only sign-in attempt failed, so nothing
        // issued it.
        assertEquals(AccountRepository.Result.LoggedOut, AccountRepository.fetch("session=forged", context))
    }
}
