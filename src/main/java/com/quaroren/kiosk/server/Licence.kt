/*
 * Verifies a cached signed licence token offline and derives an active, trial or expired state
 * from it, with a locally anchored trial when no usable token exists. Every token is bound to the
 * deviceId computed at construction: verify rejects bad signatures and payloads whose "d" field
 * differs from it. check and activate post to the cloud and store a returned token only after
 * verify accepts it. state, plan and adminJson then read that stored token back from db, which
 * also holds the key, key status, check time and trial start.
 */
package com.quaroren.kiosk.server

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.json.JSONObject

/**
 * Licences checked offline against an ECDSA P-256 signed token.
 *
 *  - The cached cloud-signed token is verified locally and must be bound to this
 *    device id (Settings.Secure.ANDROID_ID, or a stored random fallback).
 *  - Without a token, a 14-day trial is anchored to a locally stored start time.
 *  - The cloud is contacted on activation and on status checks to fetch a fresh token.
 */
class Licence(private val ctx: Context, private val db: Db) {

    companion object {
        const val CLOUD = "https://licensing.example"
        const val TRIAL_DAYS = 14

        // Trusted cloud public key (X.509 SubjectPublicKeyInfo, base64).
        const val PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAENt6hg3UI7uzleU6bhIzeXtUIzpFBSu0BimTlpvpS3piRvY3S0Ph5UjdzJGbX6dtkgH9zsJQ5rSArlE0fEjye7Q"
    }

    /**
     * ANDROID_ID is lowercased and stripped to hex characters; if nothing remains, including when
     * it is null, the stored fallback is reused or a new one is created. It is computed once per
     * instance, so every verify call compares against the same id.
     */
    val deviceId: String = run {
        val ssaid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().lowercase()
        ssaid.filter { it in '0'..'9' || it in 'a'..'f' }.ifEmpty { db.get("device_id_fallback") ?: newFallbackId() }
    }

    /**
     * Produces 32 hex characters (a UUID without dashes), the same character set as the filtered
     * ANDROID_ID, and persists them so later instances reuse the id instead of creating a new one.
     */
    private fun newFallbackId(): String {
        val id = UUID.randomUUID().toString().replace("-", "")
        db.set("device_id_fallback", id)
        return id
    }

    /**
     * The key is decoded and parsed on the first verify call. A failure here throws inside
     * verify's try, so the token is rejected as null.
     */
    private val publicKey: PublicKey by lazy {
        val raw = Base64.decode(PUBLIC_KEY, Base64.DEFAULT)
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(raw))
    }

    /** Validate a "<b64url payload>.<b64url sig>" token. Returns the payload or null. */
    private fun verify(token: String?): JSONObject? {
        if (token.isNullOrEmpty()) return null
        return try {
            // A token must split into exactly two parts; require throws otherwise, and the catch
            // turns that into null.
            val parts = token.split(".")
            require(parts.size == 2)
            val (p, s) = parts
            // The signature covers the bytes of the still-encoded payload text, so the payload is
            // checked before it is ever decoded or parsed.
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey); update(p.toByteArray())
            }
            if (!sig.verify(Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))) return null
            val obj = JSONObject(String(Base64.decode(p, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            // A validly signed token issued for a different device id still yields null.
            if (obj.optString("d") != deviceId) null else obj
        } catch (e: Throwable) { null }
    }

    data class State(
        val state: String,            // active | trial | expired
        val key: String?,             // bound key token (active)
        val daysLeft: Int,            // trial days remaining
        val trialEnds: Long?,         // ms epoch
    ) {
        /**
         * Null key and trialEnds become JSONObject.NULL, so they appear as JSON null instead of
         * being dropped from the object.
         */
        fun json() = JSONObject()
            .put("state", state).put("key", key ?: JSONObject.NULL)
            .put("daysLeft", daysLeft).put("trialEnds", trialEnds ?: JSONObject.NULL)
        val usable get() = state != "expired"
    }

    /** Current licence state from the cached signed token. Offline. */
    fun state(): State {
        val t = verify(db.get("licence_token"))
        val now = System.currentTimeMillis()
        // Any verified token whose "t" is not "trial" counts as active, including a token with no
        // "t" at all, since optString returns "".
        if (t != null && t.optString("t") != "trial") {
            // active licence (any non-trial plan)
            return State("active", t.optString("k"), 0, null)
        }
        // trial: cloud-stamped when present, otherwise anchored locally.
        val end = if (t != null) t.optLong("exp")
        else (db.get("trial_local_start")?.toLongOrNull() ?: run {
            val s = now; db.set("trial_local_start", s); s
        }) + TRIAL_DAYS * 86_400_000L
        // This rounds up to whole days. For example, 1 ms left gives 1, exactly 86_400_000 gives
        // 1, and 86_400_001 gives 2.
        val daysLeft = ((end - now + 86_399_999) / 86_400_000).toInt()
        // When end equals now, the state is already expired.
        return if (end > now) State("trial", null, daysLeft, end)
        else State("expired", null, 0, end)
    }

    /** Licence plan from the cached token ("full" is reported as "standard"); "" for trial or none. */
    fun plan(): String {
        val t = verify(db.get("licence_token")) ?: return ""
        val p = t.optString("t")
        if (p == "trial") return ""
        return if (p == "full") "standard" else p
    }

    /* ── Phone-home ───────────────────────────────────────────── */

    private fun device() = JSONObject()
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("android", Build.VERSION.RELEASE).put("app", "1.3.1")
        .put("store", db.get("store_name") ?: "")

    /** Status check that refreshes the signed token. Failures are logged and ignored. */
    fun check() {
        try {
            val body = JSONObject().put("deviceId", deviceId).put("device", device())
                .put("key", db.get("licence_key") ?: JSONObject.NULL)
            val (code, raw) = Sms.http("POST", "$CLOUD/v1/status",
                mapOf("Content-Type" to "application/json"), body.toString())
            if (code != 200) return
            val j = JSONObject(raw)
            // Only a token that verifies, and is therefore bound to this deviceId, replaces the
            // cached one. A non-200 response or a bad token leaves the stored state untouched.
            verify(j.optString("token")) ?: return   // reject anything that doesn't verify
            db.set("licence_token", j.getString("token"))
            db.set("licence_checked_at", System.currentTimeMillis())
            // An active status stores the key and clears the key status. Otherwise a reported
            // keyStatus is stored and the key is cleared, so adminJson shows the reason.
            if (j.optString("status") == "active") {
                db.set("licence_key", j.optString("key")); db.set("licence_key_status", "")
            } else if (j.has("keyStatus")) {
                db.set("licence_key_status", j.optString("keyStatus")); db.set("licence_key", "")
            }
        } catch (e: Exception) { Log.i("AcmeKiosk", "licence check skipped: ${e.message}") }
    }

    /** Redeem a licence key. Returns null on success, else an error message. */
    fun activate(key: String): String? {
        // Network or other exceptions return a fixed connectivity message instead of propagating.
        return try {
            val body = JSONObject().put("key", key).put("deviceId", deviceId).put("device", device())
            val (code, raw) = Sms.http("POST", "$CLOUD/v1/activate",
                mapOf("Content-Type" to "application/json"), body.toString())
            // A non-JSON body becomes an empty object, so the result falls through to the
            // HTTP-code message.
            val j = try { JSONObject(raw) } catch (e: Throwable) { JSONObject() }
            // Success requires both HTTP 200 and a token that verifies for this device.
            if (code == 200 && verify(j.optString("token")) != null) {
                db.set("licence_token", j.getString("token")); db.set("licence_key", j.optString("key"))
                db.set("licence_key_status", ""); db.set("licence_checked_at", System.currentTimeMillis())
                null
            } else if (j.has("error")) j.getString("error")
            else "Activation failed (HTTP $code). Try again."
        } catch (e: Exception) {
            "Couldn't reach the Acme licence server. Check this screen's internet connection and try again."
        }
    }

    /** Licence snapshot for the admin page. */
    fun adminJson(): JSONObject = state().json()
        .put("plan", plan())
        .put("deviceId", deviceId.take(8))
        .put("keyStatus", db.get("licence_key_status") ?: "")
        .put("checkedAt", db.get("licence_checked_at")?.toLongOrNull() ?: JSONObject.NULL)
}
