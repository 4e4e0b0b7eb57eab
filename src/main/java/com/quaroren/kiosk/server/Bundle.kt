/*
 * Turns chosen parts of the kiosk configuration into one JSON bundle, and writes such a bundle
 * back into the database. Export collects settings, slides and groups with their nested prizes for
 * each requested section. It also gathers every "/media/<name>" reference into a top-level "media"
 * list, which missingMedia checks against the media directory before an import. Apply replaces the
 * stored data section by section inside one db.tx block, while keeping each prize's awarded count.
 */
package com.quaroren.kiosk.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Export/import a configuration bundle (settings, slides, prize groups and referenced media names). */
class Bundle(private val db: Db, private val mediaDir: File) {

    /**
     * Fixed list of section names, in the order apply processes them. Export ignores any requested
     * name that is not in this list.
     */
    val sections = listOf("content", "game", "branding", "sound", "sms", "pins")

    /**
     * Setting keys owned by each section. Content has no entry, so it carries only slides, while
     * pins carries only settings.
     */
    val settingKeys = mapOf(
        "game"     to listOf("game_enabled", "game_type", "game_title", "game_subtitle", "launcher_eyebrow", "launcher_title", "launcher_sub", "category_prompt", "card_count", "game_mode", "coupon_game_type", "coupon_days", "coupon_min_order", "coupon_site", "coupon_marketing", "coupon_email_on"),
        "branding" to listOf("store_logo", "color_primary", "color_secondary", "color_accent", "claim_prefix"),
        "sound"    to listOf("sound_volume", "sound_game_on", "sound_game_url", "sound_game_name", "sound_win_on", "sound_win_url", "sound_win_name", "sound_playlist_on", "sound_playlist_url", "sound_playlist_name"),
        "sms"      to listOf(
            "sms_enabled", "sms_provider", "sms_template",
            "hutch_username", "hutch_password", "hutch_mask", "hutch_campaign",
            "sms_custom_url", "sms_custom_method", "sms_custom_type", "sms_custom_body", "sms_custom_headers",
            "coupon_sms_template",
            "shopify_domain", "shopify_client_id", "shopify_client_secret", "shopify_token",
            "email_subject", "email_template", "smtp_host", "smtp_port", "smtp_security",
            "smtp_user", "smtp_password", "smtp_from", "smtp_from_name"
        ),
        "pins"     to listOf("staff_pin_hash", "exit_pin_hash", "master_pin_hash")
    )

    /**
     * Walks any JSON value recursively and collects media file names from strings that are exactly
     * "/media/<name>" with at most one extension. For example "/media/logo.png" yields "logo.png",
     * but "/media/a.b.c" and "x/media/logo.png" yield nothing.
     */
    private fun mediaIn(v: Any?, out: MutableSet<String>) {
        when (v) {
            is String -> Regex("^/media/([\\w-]+(\\.\\w+)?)\$").find(v)?.let { out.add(it.groupValues[1]) }
            is JSONObject -> v.keys().forEach { mediaIn(v.opt(it), out) }
            is JSONArray -> for (i in 0 until v.length()) mediaIn(v.opt(i), out)
        }
    }

    fun export(wanted: List<String>): JSONObject {
        // The bundle always starts with "v" set to 1. Requested sections are then added in the
        // order they were given, and unknown ones are skipped.
        val out = JSONObject().put("v", 1)
        val refs = mutableSetOf<String>()
        for (s in wanted.filter { it in sections }) {
            val o = JSONObject()
            settingKeys[s]?.let { keys ->
                val st = JSONObject()
                // Keys with no stored value are left out of the bundle. On import that absence
                // makes apply delete the key.
                for (k in keys) db.get(k)?.let { st.put(k, it) }
                o.put("settings", st)
            }
            if (s == "content") {
                o.put("slides", db.query("SELECT type,title,media,data,duration,starts_at,ends_at,sort,active FROM slides ORDER BY sort,id"))
            }
            if (s == "game") {
                val groups = db.query("SELECT id,name,color,icon,sort,active,module,collection_id,collection_title FROM groups ORDER BY sort,id")
                val prizes = db.query("SELECT group_id,label,color,weight,stock,sort,active,discount_type,discount_value FROM prizes ORDER BY sort,id")
                // Nests each group's prizes under it by matching group_id against id, checking
                // every prize for every group. The prize is copied through its JSON text so that
                // group_id can be removed without changing the queried row. The group's id is
                // dropped too, because apply assigns new ids.
                for (i in 0 until groups.length()) {
                    val g = groups.getJSONObject(i)
                    val kids = JSONArray()
                    for (j in 0 until prizes.length()) {
                        val p = prizes.getJSONObject(j)
                        if (p.getLong("group_id") == g.getLong("id")) {
                            val pc = JSONObject(p.toString()); pc.remove("group_id"); kids.put(pc)
                        }
                    }
                    g.remove("id"); g.put("prizes", kids)
                }
                o.put("groups", groups)
            }
            // Scans the whole section object, so media names inside settings, slides and groups
            // are all collected. The set removes duplicates.
            mediaIn(o, refs)
            out.put(s, o)
        }
        out.put("media", JSONArray(refs.toList()))
        return out
    }

    fun missingMedia(b: JSONObject): List<String> {
        val arr = b.optJSONArray("media") ?: JSONArray()
        val names = (0 until arr.length()).map { arr.getString(it) }
        // Names that do not match SAFE are never reported, even when no such file exists.
        return names.filter { it.matches(SAFE) && !File(mediaDir, it).isFile }
    }

    fun apply(b: JSONObject): List<String> {
        val applied = mutableListOf<String>()
        db.tx {
            // Sections are applied in the fixed order of the list, whatever order the bundle uses.
            // Sections missing from the bundle are left untouched and are not reported as applied.
            for (s in sections) {
                val o = b.optJSONObject(s) ?: continue
                val st = o.optJSONObject("settings")
                // When a section has settings, a key present in the bundle is stored and a key
                // absent from it is deleted. Pins are the exception: a missing pin key keeps its
                // current hash.
                if (st != null) settingKeys[s]?.forEach { k ->
                    if (st.has(k)) db.set(k, st.getString(k)) else if (s != "pins") db.exec("DELETE FROM settings WHERE key=?", k)
                }
                if (s == "content") {
                    // Slides are fully replaced. A missing value falls back to a duration of 10,
                    // its position in the array as sort, and active 1.
                    db.exec("DELETE FROM slides")
                    val arr = o.optJSONArray("slides") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val r = arr.getJSONObject(i)
                        db.exec(
                            "INSERT INTO slides(type,title,media,data,duration,starts_at,ends_at,sort,active) VALUES(?,?,?,?,?,?,?,?,?)",
                            r.optString("type"), r.opt("title"), r.opt("media"), r.opt("data"),
                            r.optLong("duration", 10), r.opt("starts_at"), r.opt("ends_at"),
                            r.optLong("sort", i.toLong()), r.optLong("active", 1)
                        )
                    }
                }
                if (s == "game") {
                    // Keep each prize's awarded count across the table replacement,
                    // keyed by module|group name|label.
                    val keep = HashMap<String, Long>()
                    val cur = db.query("SELECT g.module, g.name, p.label, p.awarded FROM prizes p JOIN groups g ON g.id=p.group_id")
                    for (j in 0 until cur.length()) {
                        val r = cur.getJSONObject(j)
                        keep[r.optString("module") + "|" + r.getString("name") + "|" + r.getString("label")] = r.optLong("awarded")
                    }
                    val groups = o.optJSONArray("groups") ?: JSONArray()
                    // If any group in the bundle has a module field, all groups and prizes are
                    // replaced. Otherwise groups whose module is 'coupons' and their prizes stay,
                    // and only the other groups are replaced.
                    val hasModule = (0 until groups.length()).any { groups.getJSONObject(it).has("module") }
                    if (hasModule) { db.exec("DELETE FROM prizes"); db.exec("DELETE FROM groups") }
                    else {
                        db.exec("DELETE FROM prizes WHERE group_id IN (SELECT id FROM groups WHERE module<>'coupons')")
                        db.exec("DELETE FROM groups WHERE module<>'coupons'")
                    }
                    for (i in 0 until groups.length()) {
                        val g = groups.getJSONObject(i)
                        // A group without a module is inserted as "prizes", and that value is also
                        // used in the key that looks up the kept awarded count.
                        val mod = g.optString("module", "prizes")
                        // The value returned by db.exec is used as the new group's id for its
                        // prizes.
                        val gid = db.exec(
                            "INSERT INTO groups(name,color,icon,sort,active,module,collection_id,collection_title) VALUES(?,?,?,?,?,?,?,?)",
                            g.getString("name"), g.opt("color"), g.opt("icon"),
                            g.optLong("sort", i.toLong()), g.optLong("active", 1),
                            mod, g.opt("collection_id"), g.opt("collection_title")
                        )
                        val kids = g.optJSONArray("prizes") ?: JSONArray()
                        for (j in 0 until kids.length()) {
                            val p = kids.getJSONObject(j)
                            // A prize gets back the awarded count of the old prize with the same
                            // module, group name and label. For example "prizes|Main|Coffee" keeps
                            // its count, while a renamed or new prize starts at 0.
                            db.exec(
                                "INSERT INTO prizes(group_id,label,color,weight,stock,awarded,sort,active,discount_type,discount_value) VALUES(?,?,?,?,?,?,?,?,?,?)",
                                gid, p.getString("label"), p.opt("color"), p.optDouble("weight", 1.0), p.opt("stock"),
                                keep[mod + "|" + g.getString("name") + "|" + p.getString("label")] ?: 0L,
                                p.optLong("sort", j.toLong()), p.optLong("active", 1),
                                p.opt("discount_type"), p.opt("discount_value")
                            )
                        }
                    }
                }
                applied.add(s)
            }
        }
        // Runs once, after the whole transaction block, even when the bundle contained no known
        // sections.
        db.bump()
        return applied
    }

    /**
     * Allows only word characters and hyphens with one optional word-character extension, so names
     * containing slashes or several dots do not match.
     */
    companion object { val SAFE = Regex("^[\\w-]+(\\.[\\w]+)?\$") }
}
