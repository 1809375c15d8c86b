/*
 * Saves a session, launches AccountLoginActivity, and checks that its WebView loads the account
 * settings page with the session cookie set. It then simulates window.open by calling the chrome
 * client's onCreateWindow with a message that carries a WebViewTransport. A URL is then fed to the
 * client of the WebView the activity put into that transport. A page on the provider's host loads
 * in the main view; any other host leaves as an ACTION_VIEW intent.
 */
package ru.valrorix.rpmobile.ui

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.stubs.DeviceRule

@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun opensTheSignInPageWithTheSavedSessionAndRoutesPopups() {
        // This is the first URL the activity is expected to open; the cookie check reads cookies
        // for the same URL.
        val page = "https://service.example/vpn/my_settings"
        SecretStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).saveAccountSession("sid=abc")
        // setup() runs create, start and resume, so the initial load has happened before the
        // asserts.
        val activity = Robolectric.buildActivity(AccountLoginActivity::class.java).setup().get()
        assertEquals(page, shadowOf(activity.webView).lastLoadedUrl)
        // contains rather than equals, because CookieManager returns all cookies for the URL
        // joined in one string.
        assertTrue(CookieManager.getInstance().getCookie(page).contains("sid=abc"))

        // window.open: the provider's pages open in the sign-in view, anything else in the browser.
        fun popup(url: String) {
            // WebViewTransport is an inner class of WebView; the activity is expected to set its
            // popup WebView into it.
            val transport = activity.webView.WebViewTransport()
            // The transport rides in obj, the way onCreateWindow's result message carries it; the
            // message is never sent here.
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            // Arguments: isDialog false, isUserGesture true.
            shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true, message)
            // The !! fails the test if the activity did not fill the transport.
            val probe: WebView = transport.webView!!
            // The popup's own client decides the route; its return value is not checked, only
            // where the URL ends up.
            shadowOf(probe).webViewClient.shouldOverrideUrlLoading(probe, request(url))
        }
        popup("https://service.example/vpn/help")
        // A provider page is loaded into the main sign-in view, not left in the popup.
        assertEquals("https://service.example/vpn/help", shadowOf(activity.webView).lastLoadedUrl)
        popup("https://pay.example/order")
        // nextStartedActivity takes the recorded intent off the queue.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://pay.example/order"), started.action to started.data)
    }

    /**
     * A main-frame GET with a user gesture; across calls the test varies only the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
