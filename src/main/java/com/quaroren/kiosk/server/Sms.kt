/*
 * Sends SMS through whichever provider the settings name: a token-authenticated "hutch" JSON
 * endpoint or an operator-defined HTTP request built from templates. send reads the provider,
 * checks that it is configured, dispatches to hutch or custom, and turns any exception into a
 * failed Result, so callers always get a Result. The hutch path keeps a bearer token in instance
 * fields shared across calls and guarded by the instance lock. Both paths end in the http helper,
 * which returns the status and the body, and fill expands message templates.
 */
package com.quaroren.kiosk.server

import java.net.HttpURLConnection
import java.net.URL

/**
 * SMS sending for the server. Two provider modes:
 *  - hutch   : Hutch BSMS REST API (bsms.hutch.lk), token cached ~30 min and
 *              re-issued transparently on 401/403.
 *  - custom  : a raw HTTP request built from templates the operator configured
 *              ({to} {to_local} {message} placeholders, GET/POST, JSON or form body).
 */
class Sms(private val db: Db) {

    /**
     * detail holds either an error text or "HTTP <status>" followed by up to 200 characters of the
     * reply body.
     */
    data class Result(val ok: Boolean, val detail: String) {
        fun json(): org.json.JSONObject = org.json.JSONObject().put("ok", ok).put("detail", detail)
    }

    /**
     * hutchToken, hutchTokenAt (epoch millis at issue) and hutchTokenFor (the username it was
     * issued for) are written only by hutchLogin and read by hutchAttempt, both under the lock
     * taken in hutch.
     */
    private var hutchToken: String? = null
    private var hutchTokenAt = 0L
    private var hutchTokenFor = ""

    /**
     * Any value other than "hutch" or "custom", including the "none" default, makes configured
     * false and makes send fail.
     */
    fun provider(): String = db.get("sms_provider", "none")!!

    /**
     * custom needs only the URL because method, type, headers and body all have defaults in
     * custom.
     */
    fun configured(): Boolean = when (provider()) {
        "hutch" -> listOf("hutch_username", "hutch_password", "hutch_mask", "hutch_campaign")
            .all { !db.get(it).isNullOrBlank() }
        "custom" -> !db.get("sms_custom_url").isNullOrBlank()
        else -> false
    }

    fun send(phone: String, text: String): Result = try {
        when (provider()) {
            "hutch" -> if (configured()) hutch(phone, text) else Result(false, "Hutch account details are missing")
            "custom" -> if (configured()) custom(phone, text) else Result(false, "SMS web address is missing")
            else -> Result(false, "No SMS provider is set up")
        }
    } catch (e: Exception) {
        // Covers login failures, bad URLs and network errors; the class name is used when the
        // message is null.
        Result(false, e.message ?: e.javaClass.simpleName)
    }

    // ---------------- Hutch ----------------

    private fun hutch(phone: String, text: String): Result {
        // The lock stops concurrent sends from racing on the token fields, and a 401 or 403 causes
        // exactly one forced re-login and resend.
        synchronized(this) {
            var (status, body) = hutchAttempt(phone, text, forceLogin = false)
            if (status == 401 || status == 403) {
                // Token rejected: log in once more and retry the same message.
                val retry = hutchAttempt(phone, text, forceLogin = true)
                status = retry.first
                body = retry.second
            }
            // A 2xx reply whose body contains a quoted "error" (in any case) still counts as a
            // failure.
            val ok = status in 200..299 && !Regex("\"error\"", RegexOption.IGNORE_CASE).containsMatchIn(body)
            return Result(ok, "HTTP $status ${body.take(200)}")
        }
    }

    private fun hutchAttempt(phone: String, text: String, forceLogin: Boolean): Pair<Int, String> {
        // Logs in again when forced, when no token is cached, when the configured username has
        // changed, or once 30*60*1000 = 1,800,000 ms have passed; a token issued at t=0 is reused
        // until t=1,799,999.
        val token = if (forceLogin || hutchToken == null
            || hutchTokenFor != db.get("hutch_username")
            || System.currentTimeMillis() - hutchTokenAt >= 30 * 60 * 1000
        ) hutchLogin() else hutchToken!!

        val body = org.json.JSONObject()
            .put("campaignName", db.get("hutch_campaign"))
            .put("mask", db.get("hutch_mask"))
            .put("numbers", Phone.intl(phone))
            .put("content", text)
            .put("deliveryReportRequest", false)

        val headers = HUTCH_HEADERS + ("Content-Type" to "application/json") +
            ("Authorization" to "Bearer $token")
        return http("POST", "https://bsms.hutch.lk/api/sendsms", headers, body.toString())
    }

    private fun hutchLogin(): String {
        val user = db.get("hutch_username")!!
        val body = org.json.JSONObject()
            .put("username", user)
            .put("password", db.get("hutch_password"))
        val (status, resp) = http(
            "POST", "https://bsms.hutch.lk/api/login",
            HUTCH_HEADERS + ("Content-Type" to "application/json"), body.toString()
        )
        // A non-JSON reply or a missing or empty accessToken throws, and the cache changes only
        // after a token is obtained.
        val token = runCatching { org.json.JSONObject(resp).optString("accessToken") }.getOrNull()
        if (token.isNullOrEmpty()) throw Exception("Hutch login failed (HTTP $status)")
        hutchToken = token
        hutchTokenAt = System.currentTimeMillis()
        hutchTokenFor = user
        return token
    }

    // ---------------- Custom provider ----------------

    private fun custom(phone: String, text: String): Result {
        val method = db.get("sms_custom_method", "GET")!!
        val type = db.get("sms_custom_type", "json")!!
        val enc: (String) -> String = { java.net.URLEncoder.encode(it, "UTF-8") }
        // Applies esc to each value; {to} gets the Phone.intl form and {to_local} gets the phone
        // as given.
        fun sub(tpl: String, esc: (String) -> String) = tpl
            .replace("{to}", esc(Phone.intl(phone)))
            .replace("{to_local}", esc(phone))
            .replace("{message}", esc(text))

        // The URL is always form-encoded, so a space in the message becomes + and & becomes %26.
        val url = sub(db.get("sms_custom_url")!!, enc)
        val headers = mutableMapOf<String, String>()
        db.get("sms_custom_headers", "")!!.lines().forEach { line ->
            val i = line.indexOf(':')
            // The header name ends at the first colon, so "X-Key: a:b" gives X-Key = "a:b"; lines
            // with no colon or a leading colon are dropped.
            if (i > 0) headers[line.substring(0, i).trim()] = line.substring(i + 1).trim()
        }
        var body: String? = null
        // Only the exact string "POST" sends a body; any other method sends the URL alone.
        if (method == "POST") {
            val tpl = db.get("sms_custom_body", "")!!
            // JSON body is escaped as a JSON string so quotes/newlines in the message
            // can't break out of the payload.
            val esc = if (type == "json") { { s: String -> org.json.JSONObject.quote(s).removeSurrounding("\"") } } else enc
            body = sub(tpl, esc)
            // A Content-Type set by the operator in the headers setting is kept.
            headers.putIfAbsent("Content-Type", if (type == "json") "application/json" else "application/x-www-form-urlencoded")
        }
        val (status, resp) = http(method, url, headers, body)
        // Unlike hutch, success here depends on the status alone.
        return Result(status in 200..299, "HTTP $status ${resp.take(200)}")
    }

    companion object {
        private val HUTCH_HEADERS = mapOf("Accept" to "*/*", "X-API-VERSION" to "v1")

        const val DEFAULT_TEMPLATE =
            "Congratulations! You won {prize} at {store}. Claim code {code}. Show this SMS at our store to collect it."

        fun fill(tpl: String?, v: Map<String, String>): String {
            // A null or blank template falls back to DEFAULT_TEMPLATE.
            val t = if (tpl.isNullOrBlank()) DEFAULT_TEMPLATE else tpl
            // Only the nine listed names are replaced and a name with no value becomes empty, so
            // "{prize} {x}" with prize=Mug gives "Mug {x}".
            return Regex("\\{(prize|code|category|store|phone|expiry|site|name|collection)\\}")
                .replace(t) { v[it.groupValues[1]] ?: "" }
        }

        /** Minimal HTTP client returning the status code and the response body. */
        fun http(method: String, url: String, headers: Map<String, String>, body: String?): Pair<Int, String> {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = 15000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = c.responseCode
            // For status 400 or higher the error stream is read; if it is null the body is empty.
            val resp = (if (status >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            return status to resp
        }
    }
}
