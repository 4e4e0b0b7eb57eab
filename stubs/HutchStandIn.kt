/*
 * Stand-in for the Hutch BSMS REST API, for tests and the start; not part of the app. /api/login
 * checks the one account and issues an access token that expires after 30 minutes; /api/sendsms
 * needs "Bearer <live token>" (401 otherwise) and keeps each message it accepts.
 */
package com.quaroren.kiosk.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class HutchStandIn {
    /** token -> expiry in epoch milliseconds */
    private val tokens = ConcurrentHashMap<String, Long>()
    val messages = CopyOnWriteArrayList<JSONObject>()
    @Volatile var logins = 0
        private set

    fun reset() { tokens.clear(); messages.clear(); logins = 0 }

    /** Makes every issued token stale, as 30 minutes passing would. */
    fun expireTokens() { tokens.replaceAll { _, _ -> 0L } }

    fun handle(ex: HttpExchange) {
        val body = runCatching { JSONObject(StandIns.body(ex)) }.getOrDefault(JSONObject())
        when (ex.requestURI.path) {
            "/api/login" -> {
                if (body.optString("username") != USER || body.optString("password") != PASSWORD)
                    return StandIns.reply(ex, 401, JSONObject().put("error", "Invalid username or password"))
                logins++
                val token = UUID.randomUUID().toString()
                tokens[token] = System.currentTimeMillis() + 30 * 60_000
                StandIns.reply(ex, 200, JSONObject().put("accessToken", token).put("expiresIn", 1800))
            }
            "/api/sendsms" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if ((tokens[token] ?: 0L) < System.currentTimeMillis())
                    return StandIns.reply(ex, 401, JSONObject().put("error", "Token expired or invalid"))
                messages.add(body)
                StandIns.reply(ex, 200, JSONObject().put("serverRef", messages.size).put("status", "ACCEPTED"))
            }
            else -> StandIns.reply(ex, 404, JSONObject().put("error", "Not found"))
        }
    }

    companion object {
        const val USER = "kiosk"
        const val PASSWORD = "hutch-pass"
    }
}
