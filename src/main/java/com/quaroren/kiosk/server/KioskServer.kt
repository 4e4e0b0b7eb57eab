/*
 * The embedded web server on all interfaces. It creates every server part once and serves the
 * kiosk page, the admin panel, the media folder and their JSON API. The admin password is stored
 * as sha() in admin_password_hash; while it is unset a 6-digit setup code is held in memory and
 * shown only to the local screen (a loopback request that RemoteLink did not relay). Admin calls
 * need the session cookie that setup or login sets. Errors answer {"error": "..."}.
 */
package com.quaroren.kiosk.server

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class KioskServer(private val ctx: Context, private val port: Int) : NanoHTTPD(port) {

    /** An answer other than 200, carried up to serve as {"error": message}. */
    private class HttpError(val status: Int, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

    private val db = Db(ctx)
    private val mediaDir = File(ctx.filesDir, "media").apply { mkdirs() }
    private val licence = Licence(ctx, db)
    private val sms = Sms(db)
    private val mailer = Mailer(db)
    private val shopify = Shopify(db)
    private val products = Products(mediaDir)
    private val bundle = Bundle(db, mediaDir)
    private val remote = RemoteLink(db, licence, mediaDir, port)

    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var setupCode: String? = if (db.get("admin_password_hash") == null) newSetupCode() else null

    private fun newSetupCode() = (100000 + random.nextInt(900000)).toString()

    /** Starts serving; a failure such as a taken port is logged, never thrown. */
    fun startSafely() {
        try {
            start(SOCKET_READ_TIMEOUT, true)
        } catch (e: Exception) {
            Log.e(TAG, "server didn't start on port $port: ${e.message}")
        }
        remote.start()
        Thread({ licence.check() }, "licence-check").apply { isDaemon = true }.start()
    }

    fun exitPinHash(): String? = db.get("exit_pin_hash")

    /** http://<IPv4>:<port>/ for every up, non-loopback interface. */
    fun adminUrls(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .map { "http://${it.hostAddress}:$port/" }
    }.getOrDefault(emptyList())

    /** Removes the admin password, ends every admin session and makes a new setup code. */
    fun resetAdminPassword() {
        db.exec("DELETE FROM settings WHERE key=?", "admin_password_hash")
        sessions.clear()
        setupCode = newSetupCode()
    }

    // ---------- HTTP ----------

    /** Whether this connection's thread has read the current request's body. */
    private val bodyRead = ThreadLocal<Boolean>()

    /**
     * Every request enters here. Each failure type becomes a JSON error answer: HttpError and
     * Products.ImportError keep their own status, a permanent ShopifyError gives 400 and any other
     * gives 502, and anything else is logged and gives 500 with its message or class name.
     */
    override fun serve(s: IHTTPSession): Response = try {
        bodyRead.set(false)
        // The trailing slash is trimmed so "/admin/" and "/admin" route alike, and a bare "/"
        // trims to "" and turns back into "/".
        route(s, s.uri.trimEnd('/').ifEmpty { "/" })
    } catch (e: HttpError) {
        // The error text is put into extra, so an error such as the missing-media one answers
        // {"missing": [...], "error": "..."}.
        json(e.status, e.extra.put("error", e.message))
    } catch (e: Products.ImportError) {
        json(e.status, JSONObject().put("error", e.message))
    } catch (e: Shopify.ShopifyError) {
        json(if (e.permanent) 400 else 502, JSONObject().put("error", e.message))
    } catch (e: Exception) {
        Log.w(TAG, "${s.method} ${s.uri} failed", e)
        json(500, JSONObject().put("error", e.message ?: e.javaClass.simpleName))
    } finally {
        // An unread body would be taken for the next request on a kept-alive connection.
        if (bodyRead.get() != true) copyBody(s, OutputStream.nullOutputStream())
    }

    private fun route(s: IHTTPSession, path: String): Response {
        val m = s.method
        // Only "/" redirects; other unknown paths outside /api/admin/ fall through to the 404
        // below.
        if (path == "/") return redirect("/admin/")
        // "/kiosk" serves the bundled asset "kiosk/index.html", and "/admin" serves
        // "admin/index.html".
        if (path == "/kiosk" || path == "/admin") return asset("${path.drop(1)}/index.html")
        if (path.startsWith("/media/") && m == Method.GET) return media(s, path.removePrefix("/media/"))
        // Served for any method and without a session, since the kiosk screen polls it.
        if (path == "/api/kiosk") return json(200, kiosk(s))
        if (path == "/api/play" && m == Method.POST) return json(200, play(body(s)))
        if (!path.startsWith("/api/admin/")) throw HttpError(404, "Not found")

        val name = path.removePrefix("/api/admin/")
        // These three are the only admin names answered before the session check.
        when (name) {
            "status" -> return json(200, JSONObject()
                .put("needsSetup", db.get("admin_password_hash") == null).put("loggedIn", loggedIn(s)))
            "setup" -> return setup(body(s))
            "login" -> return login(body(s))
        }
        // Every other admin name needs a session, whatever its method.
        if (!loggedIn(s)) throw HttpError(401, "Log in first")
        val parts = name.split("/")
        // For "slides/12", parts is ["slides", "12"] and id is 12; a missing or non-numeric second
        // part leaves id null, so the DELETE branch is skipped.
        val id = parts.getOrNull(1)?.toLongOrNull()
        return json(200, when {
            name == "settings" && m == Method.GET -> adminSettings()
            name == "settings" && m == Method.POST -> saveSettings(body(s))
            // The table name in the SQL only ever comes from a ROWS key, so it is one of slides,
            // groups or prizes; db.bump() then raises content_version so kiosks see the change.
            parts[0] in ROWS && m == Method.DELETE && id != null -> {
                db.exec("DELETE FROM ${parts[0]} WHERE id=?", id); db.bump(); JSONObject().put("ok", true)
            }
            // A POST on the bare table name saves one row; "slides/5" with POST matches no branch
            // and falls to 404.
            parts[0] in ROWS && m == Method.POST && parts.size == 1 -> {
                val rowId = upsert(parts[0], ROWS.getValue(parts[0]), body(s)); db.bump(); JSONObject().put("id", rowId)
            }
            name == "slides" && m == Method.GET -> JSONObject().put("slides", db.query(
                "SELECT id,type,title,media,data,duration,starts_at,ends_at,sort,active FROM slides ORDER BY sort,id"))
            name == "groups" && m == Method.GET -> JSONObject().put("groups", groups(admin = true))
            name == "media" && m == Method.POST -> saveMedia(s)
            name == "plays" && m == Method.GET -> JSONObject().put("plays", db.query("SELECT * FROM plays ORDER BY id DESC LIMIT 500"))
            name == "redeem" && m == Method.POST -> redeem(body(s).optString("code").trim())
            // Returns the Response directly, bypassing the json(200, ...) wrapper, so the export
            // keeps its Content-Disposition header.
            name == "export" && m == Method.GET -> return export(s)
            name == "import" && m == Method.POST -> import(body(s))
            name == "licence" && m == Method.GET -> licence.adminJson().put("remote", remote.status())
            name == "licence" && m == Method.POST -> {
                // activate gives back an error message or null; a message becomes a 400.
                licence.activate(body(s).optString("key").trim())?.let { throw HttpError(400, it) }
                licence.adminJson().put("remote", remote.status())
            }
            name == "sms-test" && m == Method.POST -> {
                val b = body(s)
                val phone = Phone.parse(b.optString("phone")) ?: throw HttpError(400, Phone.ERROR)
                // A blank text falls back to a test message naming store_name, or "the kiosk" when
                // that is unset.
                sms.send(phone, b.optString("text").ifBlank { "Test message from ${db.get("store_name") ?: "the kiosk"}" }).json()
            }
            name == "email-test" && m == Method.POST -> {
                val r = mailer.send(body(s).optString("to").trim(), "Test email from the kiosk",
                    "This is a test email from the kiosk.", "<p>This is a test email from the kiosk.</p>")
                JSONObject().put("ok", r.ok).put("detail", r.detail)
            }
            name == "shopify-test" && m == Method.POST -> JSONObject().put("ok", true).put("shop", shopify.test())
            name == "collection" && m == Method.POST -> linkCollection(body(s))
            // Fetches a product spec sheet from the given link and stores it as a new "product"
            // slide, with the sheet's image as its media and the whole sheet as its data.
            name == "product" && m == Method.POST -> {
                val sheet = products.specSheet(body(s).optString("link"))
                val slide = db.exec("INSERT INTO slides(type,title,media,data) VALUES(?,?,?,?)",
                    "product", sheet.optString("title"), sheet.opt("image"), sheet.toString())
                db.bump()
                JSONObject().put("id", slide).put("sheet", sheet)
            }
            else -> throw HttpError(404, "Not found")
        })
    }

    // ---------- kiosk ----------

    /** A loopback request that RemoteLink did not relay. */
    private fun isLocalScreen(s: IHTTPSession): Boolean =
        runCatching { java.net.InetAddress.getByName(s.remoteIpAddress).isLoopbackAddress }.getOrDefault(false) &&
            s.headers["x-quaroren-relay"] != remote.secret

    private fun kiosk(s: IHTTPSession): JSONObject {
        // The kiosk gets only store_name plus the game, branding and sound keys of the bundle;
        // other settings, such as PIN hashes, are not sent.
        val keys = listOf("store_name") + listOf("game", "branding", "sound").flatMap { bundle.settingKeys.getValue(it) }
        return JSONObject()
            .put("version", db.get("content_version", "0"))
            .put("licence", licence.state().json())
            .put("setupCode", (if (isLocalScreen(s) && db.get("admin_password_hash") == null) setupCode else null) ?: JSONObject.NULL)
            .put("settings", settings(keys))
            .put("slides", db.query(
                "SELECT id,type,title,media,data,duration FROM slides WHERE active=1 " +
                    "AND (starts_at IS NULL OR starts_at='' OR datetime(starts_at)<=datetime('now','localtime')) " +
                    "AND (ends_at IS NULL OR ends_at='' OR datetime(ends_at)>=datetime('now','localtime')) ORDER BY sort,id"))
            .put("groups", groups(admin = false))
    }

    /**
     * Keys with no stored value are left out rather than sent as null.
     */
    private fun settings(keys: List<String>) = JSONObject().apply { keys.forEach { k -> db.get(k)?.let { put(k, it) } } }

    /** Groups with their prizes: every row for the admin, active ones with stock left for the kiosk. */
    private fun groups(admin: Boolean): JSONArray {
        val gs = db.query(if (admin) "SELECT * FROM groups ORDER BY sort,id" else "SELECT * FROM groups WHERE active=1 ORDER BY sort,id")
        for (i in 0 until gs.length()) {
            val g = gs.getJSONObject(i)
            // The kiosk sees only the columns it needs for each prize, and a prize with a NULL
            // stock never runs out.
            g.put("prizes", db.query(
                if (admin) "SELECT * FROM prizes WHERE group_id=? ORDER BY sort,id"
                else "SELECT id,label,color,discount_type,discount_value FROM prizes WHERE group_id=? AND active=1 " +
                    "AND (stock IS NULL OR awarded<stock) ORDER BY sort,id",
                g.getLong("id")))
        }
        return gs
    }

    // ---------- the game ----------

    private fun play(b: JSONObject): JSONObject {
        // The licence is checked first, so an ended trial refuses a play before any input is read.
        if (!licence.state().usable) throw HttpError(403, "The free trial has ended. Please ask the staff.")
        val g = db.one("SELECT * FROM groups WHERE id=? AND active=1", b.optLong("group_id"))
            ?: throw HttpError(404, "That category isn't available")
        val phone = Phone.parse(b.optString("phone")) ?: throw HttpError(400, Phone.ERROR)
        // An empty module counts as "prizes". Only "coupons" turns on expiry, Shopify discounts
        // and coupon email.
        val module = g.str("module").ifEmpty { "prizes" }
        val coupons = module == "coupons"
        val toShopify = coupons && shopify.configured()
        val name = b.optString("name").trim()
        val email = b.optString("email").trim()
        val marketing = b.optBoolean("marketing")

        var code = newClaimCode()
        if (toShopify) {
            // A new code is drawn while Shopify reports that it already exists. A failing lookup
            // counts as not existing, so the loop stops.
            while (runCatching { shopify.exists(code) }.getOrDefault(false)) code = newClaimCode()
        }
        // Coupons expire after coupon_days days, or after 30 when that setting is unset or not a
        // number; prize plays have no expiry.
        val expires = if (coupons) Instant.now().plus(db.get("coupon_days")?.toLongOrNull() ?: 30, ChronoUnit.DAYS) else null

        // The duplicate check, the draw, the stock count and the play insert are grouped in one
        // db.tx call; the 409s are thrown inside it before any write.
        val (playId, prize) = db.tx {
            // One active play is allowed per phone per module, so the same number may still play
            // once under "prizes" and once under "coupons".
            if (db.long("SELECT COUNT(*) FROM plays WHERE phone=? AND module=? AND status='active'", phone, module) > 0)
                throw HttpError(409, "This number has already played")
            // Only prizes with a positive weight and stock left (NULL stock never runs out) enter
            // the draw.
            val prize = draw(db.query("SELECT * FROM prizes WHERE group_id=? AND active=1 AND weight>0 " +
                "AND (stock IS NULL OR awarded<stock)", g.getLong("id")))
                ?: throw HttpError(409, "No prizes are left in this category")
            db.exec("UPDATE prizes SET awarded=awarded+1 WHERE id=?", prize.getLong("id"))
            db.exec("INSERT INTO plays(phone,group_id,group_name,prize_id,prize_label,claim_code,game,module,name,email," +
                "marketing,discount_type,discount_value,collection_id,collection_title,expires_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                phone, g.getLong("id"), g.getString("name"), prize.getLong("id"), prize.getString("label"), code,
                db.get(if (coupons) "coupon_game_type" else "game_type"), module, name, email, marketing,
                prize.opt("discount_type"), prize.opt("discount_value"), g.opt("collection_id"), g.opt("collection_title"),
                expires?.toString()) to prize
        }
        val label = prize.getString("label")
        // These are the values that Sms.fill puts into the SMS, email subject and email templates;
        // the expiry is shown as a local date, such as 2-digit-month form yyyy-mm-dd.
        val values = mapOf(
            "prize" to label, "code" to code, "category" to g.getString("name"), "store" to (db.get("store_name") ?: ""),
            "phone" to phone, "expiry" to (expires?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString() ?: ""),
            "site" to (db.get("coupon_site") ?: ""), "name" to name, "collection" to g.str("collection_title"),
        )
        // The phone is returned masked. The sms, coupon and email fields stay null unless the
        // steps below run.
        val out = JSONObject().put("prize", label).put("code", code).put("phone", Phone.mask(phone))
            .put("sms", JSONObject.NULL).put("coupon", JSONObject.NULL).put("email", JSONObject.NULL)

        // The Shopify discount is made after the play is committed. Its outcome, the created
        // result or the error message, is recorded on the play and counted in coupon_attempts
        // instead of failing the request.
        if (toShopify) {
            val r = runCatching {
                shopify.createDiscount(code, "$label ($code)", prize.str("discount_type"), prize.optDouble("discount_value", 0.0),
                    expires, db.get("coupon_min_order")?.toDoubleOrNull(), g.str("collection_id").ifEmpty { null })
            }
            val status = if (r.isSuccess) "created" else "failed"
            db.exec("UPDATE plays SET coupon_status=?, coupon_detail=?, coupon_attempts=coupon_attempts+1 WHERE id=?",
                status, r.getOrNull() ?: r.exceptionOrNull()?.message, playId)
            out.put("coupon", status)
        }
        if (coupons && email.isNotEmpty() && db.flag("coupon_email_on")) {
            val text = Sms.fill(db.get("email_template"), values)
            val r = mailer.send(email, Sms.fill(db.get("email_subject", "Your {store} coupon {code}"), values), text,
                "<p>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</p>")
            val status = if (r.ok) "sent" else "failed"
            db.exec("UPDATE plays SET email_status=?, email_detail=? WHERE id=?", status, r.detail, playId)
            out.put("email", status)
        }
        // The customer is saved to Shopify only with an email, the player's marketing consent and
        // the coupon_marketing flag.
        if (toShopify && email.isNotEmpty() && marketing && db.flag("coupon_marketing")) {
            val r = runCatching { shopify.saveSubscriber(email, phone, name, "kiosk") }
            db.exec("UPDATE plays SET customer_status=? WHERE id=?",
                if (r.isSuccess) "saved" else "failed: ${r.exceptionOrNull()?.message}", playId)
        }
        // The SMS is sent for both modules when sms_enabled is set, using the coupon template for
        // coupon plays.
        if (db.flag("sms_enabled")) {
            val r = sms.send(phone, Sms.fill(db.get(if (coupons) "coupon_sms_template" else "sms_template"), values))
            val status = if (r.ok) "sent" else "failed"
            db.exec("UPDATE plays SET sms_status=?, sms_detail=?, sms_at=datetime('now') WHERE id=?", status, r.detail, playId)
            out.put("sms", status)
        }
        return out
    }

    /** Weighted draw over the prizes' weight; null when there is none. */
    private fun draw(prizes: JSONArray): JSONObject? {
        val list = (0 until prizes.length()).map { prizes.getJSONObject(it) }
        // r is uniform in [0, total weight). With weights 1 and 3, total 4 and r = 2.5: after the
        // first prize r is 1.5, after the second it is -1.5, so the second prize is picked. A
        // missing weight counts as 1.
        var r = random.nextDouble() * list.sumOf { it.optDouble("weight", 1.0) }
        for (p in list) {
            r -= p.optDouble("weight", 1.0)
            if (r < 0) return p
        }
        // Covers rounding where r never drops below zero; with an empty list this gives null,
        // which play turns into a 409.
        return list.lastOrNull()
    }

    /** claim_prefix and 6 random capitals or digits, unique among the plays. */
    private fun newClaimCode(): String {
        while (true) {
            // Six characters from 36 capitals and digits follow the prefix, such as "QK" plus six.
            // Codes are redrawn until none of the stored plays has that code.
            val code = db.get("claim_prefix", "")!! + (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
            if (db.long("SELECT COUNT(*) FROM plays WHERE claim_code=?", code) == 0L) return code
        }
    }

    // ---------- admin ----------

    private fun loggedIn(s: IHTTPSession) = s.cookies.read(COOKIE)?.let { it in sessions } ?: false

    private fun newSession(body: JSONObject): Response {
        // 24 random bytes give a 48-character hex session id.
        val id = hex(ByteArray(24).also { random.nextBytes(it) })
        sessions.add(id)
        // HttpOnly keeps page scripts from reading the cookie, and SameSite=Strict keeps other
        // sites' requests from sending it.
        return json(200, body).apply { addHeader("Set-Cookie", "$COOKIE=$id; Path=/; HttpOnly; SameSite=Strict") }
    }

    private fun setup(b: JSONObject): Response {
        // Setup works only while no password is set; after that, admins must use login.
        if (db.get("admin_password_hash") != null) throw HttpError(409, "The admin password is already set")
        val code = setupCode
        // A missing code (already used or never made) and a wrong code both answer 403.
        if (code == null || b.optString("code").trim() != code) throw HttpError(403, "Wrong setup code")
        val password = b.optString("password")
        if (password.isEmpty()) throw HttpError(400, "Enter a password")
        db.set("admin_password_hash", sha(password))
        // The code is cleared once the hash is stored, so it cannot be used for a second setup;
        // only resetAdminPassword makes a new one.
        setupCode = null
        return newSession(JSONObject().put("ok", true))
    }

    private fun login(b: JSONObject): Response {
        val hash = db.get("admin_password_hash")
        // An unset password and a wrong one give the same 401.
        if (hash == null || sha(b.optString("password")) != hash) throw HttpError(401, "Wrong password")
        return newSession(JSONObject().put("ok", true))
    }

    /**
     * This covers every bundle setting key except the "pins" group, so neither PINs nor their
     * hashes can be read or written under their stored names.
     */
    private val settingNames get() = listOf("store_name") + bundle.settingKeys.filterKeys { it != "pins" }.values.flatten()

    private fun adminSettings() = settings(settingNames)

    /** Writes the known keys; PINs are stored as sha() under <name>_hash. Unknown keys refuse the whole request. */
    private fun saveSettings(b: JSONObject): JSONObject {
        val names = settingNames
        // All keys are checked before any write, so a single unknown key, including a *_hash name,
        // leaves every setting unchanged.
        b.keys().forEach { k -> if (k !in names && k !in PINS) throw HttpError(400, "Unknown setting $k") }
        db.tx {
            b.keys().forEach { k ->
                val v = if (b.isNull(k)) null else b.get(k).toString()
                when {
                    k !in PINS -> db.set(k, v)
                    // An empty or null PIN removes its hash, which turns that PIN off; any other
                    // value stores only sha(pin) under exit_pin_hash, staff_pin_hash or
                    // master_pin_hash.
                    v.isNullOrEmpty() -> db.exec("DELETE FROM settings WHERE key=?", "${k}_hash")
                    else -> db.set("${k}_hash", sha(v))
                }
            }
        }
        db.bump()
        return adminSettings()
    }

    /** Updates the row named by "id", or inserts a new one, with the given columns present in b. */
    private fun upsert(table: String, cols: List<String>, b: JSONObject): Long {
        // Only the listed columns that b carries are written; other keys in b are ignored, and a
        // key with a JSON null still writes that column.
        val present = cols.filter { b.has(it) }
        val values = present.map { b.opt(it) }
        // isNull is true both for a missing "id" and for "id": null, and either one inserts.
        if (!b.isNull("id")) {
            val id = b.getLong("id")
            // With no listed columns present, nothing is run and the id is returned as given.
            if (present.isNotEmpty()) db.exec("UPDATE $table SET ${present.joinToString(",") { "$it=?" }} WHERE id=?", *(values + id).toTypedArray())
            return id
        }
        // db.exec's result is returned as the new row's id, as in the product slide insert.
        return db.exec("INSERT INTO $table(${present.joinToString(",")}) VALUES(${present.joinToString(",") { "?" }})", *values.toTypedArray())
    }

    private fun saveMedia(s: IHTTPSession): JSONObject {
        val name = s.parameters["name"]?.firstOrNull() ?: ""
        // The name must match Bundle.SAFE before it is joined to mediaDir; the tests show
        // "../evil.sh" and "a.b.c" refused.
        if (!name.matches(Bundle.SAFE)) throw HttpError(400, "Use a file name of letters, digits, - and _ with one extension")
        // The raw body becomes the file, replacing any file of the same name.
        File(mediaDir, name).outputStream().use { copyBody(s, it) }
        return JSONObject().put("url", "/media/$name")
    }

    private fun redeem(code: String): JSONObject {
        val p = db.one("SELECT id,redeemed_at FROM plays WHERE claim_code=?", code) ?: throw HttpError(404, "No play has the code $code")
        // A code can be redeemed once; a second try answers 409 with the first redeem time.
        if (!p.isNull("redeemed_at")) throw HttpError(409, "Already redeemed at ${p.getString("redeemed_at")}")
        db.exec("UPDATE plays SET redeemed_at=datetime('now') WHERE id=?", p.getLong("id"))
        // Answers with the whole updated play row.
        return db.one("SELECT * FROM plays WHERE id=?", p.getLong("id"))!!
    }

    private fun export(s: IHTTPSession): Response {
        // With no sections parameter, every section of the bundle is exported; names are split on
        // commas and trimmed.
        val wanted = (s.parameters["sections"]?.firstOrNull() ?: bundle.sections.joinToString(",")).split(",").map { it.trim() }
        return json(200, bundle.export(wanted)).apply {
            addHeader("Content-Disposition", "attachment; filename=\"quaroren-kiosk.json\"")
        }
    }

    private fun import(b: JSONObject): JSONObject {
        var missing = bundle.missingMedia(b)
        // Missing media are fetched through RemoteLink only when it is allowed. A failed fetch is
        // ignored, and the list is worked out again afterwards.
        if (missing.isNotEmpty() && remote.allowed()) {
            missing.forEach { runCatching { remote.fetchMedia(it) } }
            missing = bundle.missingMedia(b)
        }
        // Still-missing media refuse the import before bundle.apply runs, so nothing is changed,
        // and the names are sent in "missing".
        if (missing.isNotEmpty()) throw HttpError(409, "Media files are missing: ${missing.joinToString(", ")}",
            JSONObject().put("missing", JSONArray(missing)))
        val applied = bundle.apply(b)
        // db.checkpoint runs after the import is applied.
        db.checkpoint()
        return JSONObject().put("applied", JSONArray(applied))
    }

    private fun linkCollection(b: JSONObject): JSONObject {
        val gid = b.optLong("group_id")
        // The group is checked before Shopify is asked, so an unknown group_id gives 404 without a
        // Shopify call.
        if (db.one("SELECT id FROM groups WHERE id=?", gid) == null) throw HttpError(404, "No such group")
        val c = shopify.findCollection(b.optString("input"))
        db.exec("UPDATE groups SET collection_id=?, collection_title=? WHERE id=?", c.id, c.title, gid)
        db.bump()
        return JSONObject().put("id", c.id).put("title", c.title).put("products", c.products)
    }

    // ---------- plumbing ----------

    private fun copyBody(s: IHTTPSession, out: OutputStream) {
        bodyRead.set(true)
        // Reads exactly Content-Length bytes, so the stream stops at the start of the next
        // kept-alive request; with no such header, nothing is read.
        var left = s.headers["content-length"]?.toLongOrNull() ?: 0L
        val buf = ByteArray(64 * 1024)
        while (left > 0) {
            val n = s.inputStream.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            // A stream that ends early stops the copy with what arrived.
            if (n < 0) break
            out.write(buf, 0, n)
            left -= n
        }
    }

    private fun text(s: IHTTPSession) = ByteArrayOutputStream().also { copyBody(s, it) }.toString("UTF-8")

    private fun body(s: IHTTPSession): JSONObject = text(s).let {
        // A blank body counts as an empty object; text that is not a JSON object answers 400.
        if (it.isBlank()) JSONObject() else runCatching { JSONObject(it) }.getOrElse { throw HttpError(400, "Send a JSON object") }
    }

    private fun json(status: Int, body: JSONObject): Response =
        newFixedLengthResponse(HttpStatusCode(status), "application/json; charset=utf-8", body.toString()).apply {
            // no-store keeps browsers from showing stale kiosk or admin data.
            addHeader("Cache-Control", "no-store")
        }

    /** A column's text, "" for SQL NULL (optString would give "null"). */
    private fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k)

    private fun redirect(to: String): Response =
        newFixedLengthResponse(HttpStatusCode(302), MIME_PLAINTEXT, "").apply { addHeader("Location", to) }

    private fun asset(path: String): Response {
        // The asset is read whole into memory; a missing asset throws, and serve answers 500.
        val bytes = ctx.assets.open(path).use { it.readBytes() }
        return newFixedLengthResponse(HttpStatusCode(200), "text/html; charset=utf-8", bytes.inputStream(), bytes.size.toLong())
    }

    /** A media file, whole or the part that a Range header asks for. */
    private fun media(s: IHTTPSession, name: String): Response {
        val f = File(mediaDir, name)
        // The name is checked against Bundle.SAFE before the file is used, and a bad name and a
        // missing file both give 404.
        if (!name.matches(Bundle.SAFE) || !f.isFile) throw HttpError(404, "No such media file")
        val total = f.length()
        val mime = getMimeTypeForFile(name)
        // Only a single "bytes=a-b" range is read; any other Range form matches nothing and gets
        // the whole file with 200.
        val range = Regex("^bytes=(\\d*)-(\\d*)$").find(s.headers["range"]?.trim() ?: "")
        val res = if (range == null) newFixedLengthResponse(HttpStatusCode(200), mime, FileInputStream(f), total)
        else {
            val (a, z) = range.destructured
            // With a 10-byte file: "bytes=2-5" gives 2..5; "bytes=7-" gives 7..9; "bytes=-3" (the
            // last three bytes) gives max(0, 10-3)=7 through 9. An end past the file is cut to 9.
            val start = if (a.isEmpty()) maxOf(0, total - (z.toLongOrNull() ?: 0)) else a.toLong()
            val end = if (a.isEmpty() || z.isEmpty()) total - 1 else minOf(z.toLong(), total - 1)
            // A start past the end of the file, or a range that ends before it starts, answers 416
            // with the file size.
            if (start > end || start >= total) {
                return newFixedLengthResponse(HttpStatusCode(416), MIME_PLAINTEXT, "").apply { addHeader("Content-Range", "bytes */$total") }
            }
            // skip moves the stream to the first byte, and the fixed length then stops the answer
            // at end.
            val input = FileInputStream(f).apply { skip(start) }
            newFixedLengthResponse(HttpStatusCode(206), mime, input, end - start + 1).apply {
                addHeader("Content-Range", "bytes $start-$end/$total")
            }
        }
        // Both the whole-file and partial answers say ranges are accepted, so players such as
        // video elements can seek.
        return res.apply { addHeader("Accept-Ranges", "bytes") }
    }

    companion object {
        private const val TAG = "QuarorenKiosk"
        private const val COOKIE = "qk_session"
        private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        /**
         * The names admins send to set a PIN; each is stored as sha() under the name plus "_hash".
         */
        private val PINS = listOf("exit_pin", "staff_pin", "master_pin")

        /** The columns that the admin may write on each content table. */
        private val ROWS = mapOf(
            "slides" to listOf("type", "title", "media", "data", "duration", "starts_at", "ends_at", "sort", "active"),
            "groups" to listOf("name", "color", "icon", "sort", "active", "module", "collection_id", "collection_title"),
            "prizes" to listOf("group_id", "label", "color", "weight", "stock", "sort", "active", "discount_type", "discount_value"),
        )

        /** Lowercase hex SHA-256 of the UTF-8 text. */
        fun sha(s: String): String = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

        /** Lowercase hex, two digits a byte. */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
