/*
 * Shared base of the Robolectric tests: builds the real app (KioskApp starts its server on 8080),
 * talks HTTP to that server the way the pages and a staff browser do, and stops the server after
 * each test so that the next test gets its own.
 */
package com.quaroren.kiosk

import com.quaroren.kiosk.server.Db
import com.quaroren.kiosk.server.KioskServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    class Reply(val status: Int, val body: String, val headers: Map<String?, List<String>>) {
        fun json() = JSONObject(body)
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    val app get() = RuntimeEnvironment.getApplication() as KioskApp
    val server: KioskServer get() = app.server
    private val dbHandle = lazy { Db(app) }
    /** A second handle on the app's own database file, as the server's parts use it. */
    val db by dbHandle
    /** The admin session cookie, once [loginAsAdmin] has set it. */
    var cookie: String? = null

    @After
    fun stopServer() {
        server.stop()
        if (dbHandle.isInitialized()) db.close()
    }

    fun http(method: String, path: String, body: Any? = null, headers: Map<String, String> = emptyMap()): Reply {
        val c = URL("http://127.0.0.1:${KioskApp.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.instanceFollowRedirects = false
        cookie?.let { c.setRequestProperty("Cookie", it) }
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(if (body is ByteArray) body else body.toString().toByteArray()) }
        }
        val status = c.responseCode
        val text = (if (status >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes()) } ?: ""
        return Reply(status, text, c.headerFields)
    }

    fun setupCode(): String = http("GET", "/api/kiosk").json().getString("setupCode")

    /** Sets the admin password with the local screen's setup code and keeps the session cookie. */
    fun loginAsAdmin(password: String = "s3cret-pass"): Reply {
        val r = http("POST", "/api/admin/setup", JSONObject().put("code", setupCode()).put("password", password))
        cookie = r.header("Set-Cookie")!!.substringBefore(';')
        return r
    }
}
