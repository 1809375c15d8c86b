package ru.valrorix.rpmobile.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Вход в личный кабинет провайдера: его страница в WebView. Сессия проверяется
 * автоматически после каждой загрузки страницы и по кнопке «Я вошёл»; подтверждённая
 * сессия сохраняется, и активность завершается с RESULT_OK.
 */
class AccountLoginActivity : ComponentActivity() {
    internal lateinit var webView: WebView
    internal lateinit var confirm: Button
    internal lateinit var status: TextView

    /** Идёт проверка сессии: вторая не запускается, пока не закончится первая. */
    internal var verifying = false

    /** Ошибка загрузки страницы входа, если была. */
    internal var pageError: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { setPadding(32, 24, 32, 8); visibility = View.GONE }
        confirm = Button(this).apply {
            text = "Я вошёл — проверить"
            setOnClickListener { check(manual = true) }
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // window.open на странице провайдера приходит в onCreateWindow.
            settings.setSupportMultipleWindows(true)
            webViewClient = LoginClient()
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    val probe = WebView(this@AccountLoginActivity)
                    probe.webViewClient = AccountLoginActivityOnCreateWindowWebViewClient(this@AccountLoginActivity)
                    (resultMsg.obj as WebView.WebViewTransport).webView = probe
                    resultMsg.sendToTarget()
                    return true
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(confirm)
        })
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) webView.goBack() else finish()
        }

        // Сохранённая сессия подставляется в WebView, чтобы не входить заново.
        restoreSessionCookie()?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach {
            CookieManager.getInstance().setCookie(LOGIN_URL, it)
        }
        webView.loadUrl(LOGIN_URL)
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /** Только страницы провайдера открываются внутри; остальное — во внешнем браузере. */
    internal fun isAllowedUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return uri.scheme == "https" && (host == SITE_HOST || host.endsWith(".$SITE_HOST"))
    }

    internal fun openExternal(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { showStatus("Не удалось открыть ссылку: $url", true) }
    }

    internal fun showStatus(text: String, error: Boolean) {
        status.text = text
        status.setTextColor(if (error) Color.rgb(0xD3, 0x2F, 0x2F) else Color.GRAY)
        status.visibility = View.VISIBLE
    }

    internal fun onSessionSaved() {
        setResult(RESULT_OK)
        finish()
    }

    /** Проверить cookie сайта: вручную (по кнопке) или после загрузки страницы. */
    private fun check(manual: Boolean) {
        if (verifying) return
        val cookie = CookieManager.getInstance().getCookie(LOGIN_URL)
        if (cookie.isNullOrBlank()) {
            if (manual) showStatus("Сначала войдите на странице", true)
            return
        }
        verifying = true
        if (manual) {
            confirm.isEnabled = false
            showStatus("Проверяем вход…", false)
        }
        lifecycleScope.launch { verifyAndFinish(cookie, manual) }
    }

    private inner class LoginClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (isAllowedUrl(url)) return false
            openExternal(url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            pageError = null
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) pageError = error.description?.toString()
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (isAllowedUrl(url) && pageError == null) check(manual = false)
        }
    }

    private companion object {
        const val SITE_HOST = "service.example"
        const val LOGIN_URL = "https://$SITE_HOST/vpn/my_settings"
    }
}
