/*
 * Keeps a long-poll loop to a cloud relay running on a daemon thread and hands each request it
 * receives to a small worker pool. Each worker replays the request against the local server and
 * streams the local response back to the relay. The poll loop writes the volatile connection
 * fields, and status() reads them from other threads. fetchMedia is a separate one-shot download
 * that uses the same relay host and auth headers.
 */
package com.quaroren.kiosk.server

import android.os.Build
import android.util.Log
import com.quaroren.kiosk.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONObject

/**
 * Outbound link to the cloud relay, used by the `remote` plan.
 *
 * The device holds a long POST to /v1/link/poll on the cloud. Each request
 * the cloud hands down that poll is replayed against our own server on
 * 127.0.0.1, and the response is streamed back up through the cloud.
 *
 * Request and response bodies are streamed end-to-end, never fully held
 * in memory.
 *
 * The link only runs on an *active* licence with the remote plan. On an
 * error it backs off and retries.
 */
class RemoteLink(
    private val db: Db,
    private val licence: Licence,
    private val mediaDir: File,
    private val port: Int,
) {
    private val relay = "https://relay-host.example"

    /** Random hex token sent to the local server as X-Quaroren-Relay on relayed requests. */
    val secret = KioskServer.hex(ByteArray(24).also { SecureRandom().nextBytes(it) })

    /**
     * Volatile because the loop thread writes these fields while status() may read them on another
     * thread.
     */
    @Volatile var connected = false
        private set
    @Volatile var lastContact = 0L
        private set
    @Volatile var lastError = ""
        private set

    /**
     * At most four relayed requests run at once, and any others wait in the pool's queue while
     * polling carries on.
     */
    private val workers = Executors.newFixedThreadPool(4)

    // The link is only allowed on an active licence with the remote plan.
    fun allowed(): Boolean =
        licence.state().state == "active" && licence.plan() == "remote"

    /** Start the background loop. Idles whenever the link isn't allowed. */
    fun start() {
        // A daemon thread, so this endless loop never keeps the process alive by itself.
        Thread(::loop, "remote-link").apply { isDaemon = true }.start()
    }

    private fun loop() {
        var backoff = 5_000L
        while (true) {
            // Checked on every pass, so a licence or plan change takes effect within about a
            // minute.
            if (!allowed()) {
                // Not allowed: check again in a minute.
                connected = false
                lastError = ""
                Thread.sleep(60_000)
                continue
            }
            try {
                val req = poll()
                connected = true
                lastError = ""
                lastContact = System.currentTimeMillis()
                backoff = 5_000L
                if (req != null) {
                    // Handing off to the pool lets the next poll start at once, even while a slow
                    // transfer is still running.
                    workers.execute { handle(req) }   // long-poll again right away
                }
                // poll() returning null == 204: reconnect immediately.
            } catch (e: Exception) {
                connected = false
                lastError = e.message ?: e.javaClass.simpleName
                // The backoff doubles after each consecutive failure and caps at a minute: 5s,
                // 10s, 20s, 40s, 60s, 60s. Any successful poll resets it to 5s.
                Thread.sleep(backoff)
                backoff = min(backoff * 2, 60_000L)
            }
        }
    }

    // ── transport ────────────────────────────────────────────────
    private fun auth(c: HttpURLConnection) {
        c.setRequestProperty("X-Device", licence.deviceId)
        // A missing stored token is sent as an empty header rather than being left out.
        c.setRequestProperty("X-Licence", db.get("licence_token") ?: "")
    }

    private fun open(url: String, method: String, readTimeout: Int = 60_000): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            this.readTimeout = readTimeout
            auth(this)
        }

    /** Hold a long poll. Returns the relayed request, or null on a 204. */
    private fun poll(): JSONObject? {
        // The 50s read timeout bounds how long one poll can hang. If the cloud stays silent that
        // long, the poll surfaces as an exception and goes through backoff.
        val c = open("$relay/v1/link/poll", "POST", readTimeout = 50_000)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject()
            .put("app", BuildConfig.VERSION_NAME)
            .put("store", db.get("store_name") ?: "")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", Build.VERSION.RELEASE)
            .put("contentVersion", db.get("content_version", "0"))
        c.outputStream.use { it.write(body.toString().toByteArray()) }

        val code = c.responseCode
        if (code == 204) { c.disconnect(); return null }
        // errorStream can be null, which is why the body text falls back to an empty string.
        val text = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        // Only 200 carries a request. Any other status, including 2xx and 3xx codes other than
        // 204, is treated as a failure.
        if (code != 200) throw Exception("cloud said HTTP $code ${text.take(120)}")
        return JSONObject(text)
    }

    // ── relay one request, streaming both directions ─────────────
    private fun handle(r: JSONObject) {
        val id = r.getString("id")
        try {
            // The relayed path is appended as given after the port, so it must begin with a slash.
            val local = (URL("http://127.0.0.1:$port${r.getString("path")}")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = r.getString("method")
                connectTimeout = 10_000
                readTimeout = 600_000
                // Redirects are not followed, so a 3xx and its Location header reach the caller
                // unchanged.
                instanceFollowRedirects = false
            }
            // Forward the caller's headers.
            r.optJSONObject("headers")?.let { h ->
                for (k in h.keys()) local.setRequestProperty(k, h.getString(k))
            }
            // Set after the forwarded headers, so it replaces any caller-supplied header of the
            // same name.
            local.setRequestProperty("X-Quaroren-Relay", secret)

            // Stream the request body straight to localhost.
            val len = r.optLong("bodyLength", 0)
            if (len > 0) {
                local.doOutput = true
                // A fixed length lets HttpURLConnection stream the body without buffering it. This
                // means exactly bodyLength bytes must arrive from the relay.
                local.setFixedLengthStreamingMode(len)
                val body = open("$relay/v1/link/body/$id", "GET", readTimeout = 600_000)
                body.inputStream.use { src ->
                    local.outputStream.use { dst ->
                        src.copyTo(dst, 256 * 1024)          // never fully in memory
                    }
                }
                body.disconnect()
            } else if (local.requestMethod == "POST" || local.requestMethod == "PUT") {
                // POST/PUT without a body still sends an empty one.
                local.doOutput = true
                local.setFixedLengthStreamingMode(0)
                local.outputStream.close()
            }

            val status = local.responseCode
            // Either stream may be null, for example when there is no body. The upload then sends
            // an empty reply.
            val src = if (status < 400) local.inputStream else local.errorStream

            val up = open("$relay/v1/link/reply/$id", "POST", readTimeout = 600_000)
            up.doOutput = true
            // Chunked mode is used because the local response length is not known in advance.
            up.setChunkedStreamingMode(256 * 1024)
            up.setRequestProperty("X-Status", status.toString())
            // Pass selected response headers up with an X-H- prefix.
            for (h in listOf("Content-Type", "Content-Disposition", "Content-Range",
                "Accept-Ranges", "Content-Length", "Location", "Cache-Control")) {
                local.getHeaderField(h)?.let { up.setRequestProperty("X-H-$h", it) }
            }
            try {
                up.outputStream.use { out -> src?.copyTo(out, 256 * 1024) }
                // Reading the status is what completes the request and returns the connection.
                up.responseCode            // read the status to complete the upload
            } finally {
                src?.close()
                up.disconnect()
                local.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "relay $id failed: ${e.message}")
            // Any failure, including one partway through streaming, is answered with a 502 so the
            // relay isn't left waiting.
            replyError(id, e)
        }
    }

    private fun replyError(id: String, e: Exception) {
        // If the error reply itself fails, that failure is swallowed.
        runCatching {
            val up = open("$relay/v1/link/reply/$id", "POST")
            up.doOutput = true
            up.setRequestProperty("X-Status", "502")
            up.setRequestProperty("X-H-Content-Type", "application/json")
            up.outputStream.use {
                it.write(JSONObject().put("error", "The screen couldn't complete that: ${e.message}")
                    .toString().toByteArray())
            }
            up.responseCode
            up.disconnect()
        }
    }

    // ── media fetch ──────────────────────────────────────────────
    /** Download one media file from the cloud to <mediaDir>/<name>. */
    fun fetchMedia(name: String) {
        // The name goes through the Bundle.SAFE pattern before it is used in both the URL and the
        // file path.
        if (!Bundle.SAFE.matches(name)) throw Exception("bad media name")
        val c = open("$relay/v1/media/$name", "GET", readTimeout = 300_000)
        if (c.responseCode != 200) { c.disconnect(); throw Exception("media $name: HTTP ${c.responseCode}") }
        // Writing to a .part file and renaming it means the final name only ever refers to a
        // complete download.
        val tmp = File(mediaDir, "$name.part")
        c.inputStream.use { src -> tmp.outputStream().use { dst -> src.copyTo(dst, 256 * 1024) } }
        c.disconnect()
        if (!tmp.renameTo(File(mediaDir, name))) throw Exception("media $name: couldn't save")
    }

    fun status(): JSONObject = JSONObject()
        .put("allowed", allowed())
        .put("connected", connected)
        .put("lastError", lastError)
        .put("lastContact", if (lastContact > 0) lastContact else JSONObject.NULL)

    companion object { private const val TAG = "QuarorenKiosk" }
}
