/*
 * A WebViewClient for a temporary window WebView: it discards that view at its first navigation
 * and sends the URL to the activity's main WebView if allowed, otherwise to openExternal.
 */
package ru.valrorix.rpmobile.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** WebViewClient для временной WebView, открывшейся по window.open. */
internal class AccountLoginActivityOnCreateWindowWebViewClient(private val activity: AccountLoginActivity) : WebViewClient() {
        override fun shouldOverrideUrlLoading(probeView: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // The probe view is stopped and destroyed before routing, so only the main WebView or
            // the external handler receives the URL.
            probeView.stopLoading(); probeView.destroy()
            if (activity.isAllowedUrl(url)) {
                activity.webView.loadUrl(url)
            } else {
                activity.openExternal(url)
            }
            return true
        }
    }
