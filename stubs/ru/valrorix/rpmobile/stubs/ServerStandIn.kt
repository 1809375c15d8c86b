package ru.valrorix.rpmobile.stubs
// Stand-in for the servers the app calls (test class path only): the provider's account site
// service.example, the update server updates.example, the directory pages www.directory.example,
// the speed-test hosts and the VPN hosts that checkServers probes on TCP 443. One HTTPS server on
// 127.0.8.1:443 answers by host name; stubs/hosts (-Djdk.net.hosts.file in pom.xml) points the names here.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.OutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.rules.ExternalResource
import ru.valrorix.rpmobile.data.AccountPackage
import ru.valrorix.rpmobile.vpn.defaultSpeedEndpoints

/**
 * The servers, up for each test (`@get:Rule val servers = ServerStandIn()`), with the state a test sets:
 * - service.example: the sign-in form at /login; a POST of the right login/pass issues a session
 *   cookie and redirects to /vpn/my_settings, which lists [packages] for a session it issued and
 *   redirects to /login for any other.
 * - updates.example: the files under [updateRoot]; [publishUpdate] puts an APK and its update.json there.
 * - www.directory.example: a page per cluster root in [directory] listing its hosts.
 * - speed hosts: GET sends the bytes asked for (`?bytes=N`, or the size in a file name like 10MB.bin);
 *   POST reads the body and answers with the count of bytes read.
 * - any name in stubs/hosts that maps to 127.0.8.1 accepts TCP on 443 (the VPN hosts' check).
 * The client side trusts the certificate generated here through HttpsURLConnection's default factory.
 * Robolectric's Conscrypt provider breaks the JDK's TLS (its EC parameters reject the F2m curves that
 * sun.security.ssl asks about on first use), so the rule takes it out as @ConscryptMode(OFF) would.
 */
class ServerStandIn : ExternalResource() {
    var login = "user"
    var password = "secret"
    var psk: String? = null
    var packages: List<AccountPackage> = emptyList()
    val directory = ConcurrentHashMap<String, List<String>>()
    val updateRoot: File = Files.createTempDirectory("updates").toFile()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private lateinit var server: HttpsServer

    override fun before() {
        Security.removeProvider("Conscrypt")
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = bind().apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> try { route(ex) } finally { ex.close() } }
            start()
        }
    }

    /** Another test run on this machine may hold the port for a while: wait for it, up to a minute. */
    private fun bind(): HttpsServer {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress(ADDRESS, 443), 0)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
    }

    override fun after() {
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
        updateRoot.deleteRecursively()
    }

    /** Signs in through the form as the account page in the WebView does; returns the cookie it sets. */
    fun signIn(login: String = this.login, password: String = this.password): String? {
        val conn = URL("https://service.example/login").openConnection() as HttpsURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("login=${enc(login)}&pass=${enc(password)}".toByteArray()) }
        return try { conn.getHeaderField("Set-Cookie")?.substringBefore(';') } finally { conn.disconnect() }
    }

    /** Puts an APK of this version on updates.example and writes the update.json that describes it. */
    fun publishUpdate(versionCode: Int, versionName: String, changelog: String = "") {
        val apk = File(updateRoot, "files/app/RPmobile-$versionName.apk")
        apk.parentFile!!.mkdirs()
        apk.writeText("APK $versionCode")
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        File(apk.parentFile, "update.json").writeText(
            JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("url", "https://updates.example/files/app/${apk.name}").put("size", apk.length())
                .put("sha256", sha256).put("changelog", changelog).toString(),
        )
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when (val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) {
            "service.example" -> account(ex, path)
            "updates.example" -> File(updateRoot, path).takeIf { it.isFile && ".." !in path }
                ?.let { reply(ex, 200, it.readBytes(), if (path.endsWith(".json")) "application/json" else "application/octet-stream") }
                ?: reply(ex, 404)
            "www.directory.example" -> directory[path.trim('/')]?.let { hosts ->
                reply(ex, 200, html("Кластер ${path.trim('/')}", hosts.joinToString("\n", "<ul>\n", "\n</ul>") { "<li>$it</li>" }))
            } ?: reply(ex, 404)
            in SPEED_HOSTS -> speed(ex, path)
            else -> reply(ex, 421, html("Misdirected", "no site for $host"))
        }
    }

    private fun account(ex: HttpExchange, path: String) {
        val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        when {
            path == "/login" && ex.requestMethod == "POST" -> {
                val form = ex.requestBody.readBytes().decodeToString().split('&')
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                if (form["login"] == login && form["pass"] == password) {
                    val id = UUID.randomUUID().toString().also(sessions::add)
                    ex.responseHeaders.add("Set-Cookie", "session=$id; Path=/; Secure")
                    redirect(ex, "/vpn/my_settings")
                } else {
                    reply(ex, 200, loginForm("Неверный логин или пароль"))
                }
            }
            path == "/vpn/my_settings" && session != null && session in sessions -> reply(ex, 200, settingsPage())
            path == "/vpn/my_settings" -> redirect(ex, "/login")
            path == "/login" || path == "/" -> reply(ex, 200, loginForm(null))
            else -> reply(ex, 404)
        }
    }

    private fun loginForm(error: String?) = html("Вход", (error?.let { "<p class=\"error\">$it</p>" } ?: "") +
        "<form method=\"post\" action=\"/login\"><input name=\"login\"><input name=\"pass\" type=\"password\">" +
        "<button type=\"submit\">Войти</button></form>")

    private fun settingsPage(): String {
        val date = SimpleDateFormat("dd.MM.yyyy")
        val rows = packages.joinToString("") { p ->
            "<table class=\"order\"><tr><td>Номер заказа: ${p.orderNumber.orEmpty()}<br>Время заказа: ${p.orderDate.orEmpty()}" +
                "<br>Тарифный план: ${p.plan.orEmpty()}</td><td>Информация о кластере ${p.cluster.orEmpty()}" +
                "<br>Адрес VPN сервера: ${p.server.orEmpty()}<br>Протоколы: ${p.protocols.joinToString(", ")}" +
                "<br>Пользователь: ${p.username.orEmpty()}<br>Пароль: ${p.password.orEmpty()}<br>Дата окончания доступа: " +
                (p.expiresAt?.let { date.format(Date(it)) } ?: p.expiresText.orEmpty()) + "</td><td>${p.status.orEmpty()}</td></tr></table>"
        }
        val body = if (packages.isEmpty()) "<p>Нет активных заказов</p>" else rows
        return html("Параметры заказа", body + (psk?.let { "<p>Pre-shared Key: $it</p>" } ?: "") + "<a href=\"/logout\">Выход</a>")
    }

    private fun speed(ex: HttpExchange, path: String) {
        if (ex.requestMethod == "POST") {
            val read = ex.requestBody.use { it.transferTo(OutputStream.nullOutputStream()) }
            return reply(ex, 200, "$read".toByteArray(), "text/plain")
        }
        val bytes = Regex("""(?:^|&)bytes=(\d+)""").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1)?.toLong()
            ?: Regex("""(\d+)MB""", RegexOption.IGNORE_CASE).find(path)?.groupValues?.get(1)?.toLong()?.shl(20)
            ?: return reply(ex, 404)
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
        val chunk = ByteArray(64 * 1024)
        ex.responseBody.use { out ->
            var left = bytes
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                out.write(chunk, 0, n)
                left -= n
            }
        }
    }

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.set("Location", "https://service.example$to")
        reply(ex, 302)
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) = reply(ex, code, body.toByteArray(), "text/html; charset=utf-8")

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray = ByteArray(0), type: String = "text/plain") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        /** Where the names of stubs/hosts point; 127.0.8.2 stands for a host that resolves but does not answer. */
        const val ADDRESS = "127.0.8.1"
        val SPEED_HOSTS = defaultSpeedEndpoints.map { it.host }
        private val NAMES = listOf("service.example", "updates.example", "www.directory.example") + SPEED_HOSTS

        /** A key pair and certificate for [NAMES], made once per class loader. */
        private val tls: SSLContext by lazy { keytoolTls("stand-in", NAMES) }
    }
}

/**
 * A fresh key pair and self-signed certificate (CN=[cn], a DNS name for each of [names]), made by the
 * JDK's keytool, in a context of the TLS provider installed at the call: ServerStandIn takes
 * Robolectric's Conscrypt out first, SstpPeer keeps it, as the app's SSTP client has it.
 */
internal fun keytoolTls(cn: String, names: List<String>): SSLContext {
    val pass = "stand-in".toCharArray()
    val file = File.createTempFile("stand-in", ".p12").apply { delete() }
    val keytool = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
        "-alias", "server", "-dname", "CN=$cn", "-validity", "2", "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
        "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(pass),
    ).redirectErrorStream(true).start()
    val out = keytool.inputStream.bufferedReader().readText()
    check(keytool.waitFor() == 0) { "keytool: $out" }
    val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
    file.delete()
    return SSLContext.getInstance("TLS").apply {
        init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
    }
}
