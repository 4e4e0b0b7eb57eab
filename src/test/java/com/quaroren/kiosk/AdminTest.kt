/*
 * Robolectric tests that drive the admin and kiosk HTTP API end to end through the AppTestBase
 * helpers http, json(), cookie and db. Before each test, MainActivity is set up and the test logs
 * in as admin, so the session cookie is sent with later requests. The tests check that admin
 * routes need a session, that settings accept only known keys and hash the PINs, and that slides,
 * groups and prizes can be edited and deleted. They also cover media upload with range reads,
 * one-time claim redemption, export and import with a media check, and the trial licence report.
 * Some tests read the database directly to check what the API wrote.
 */
package com.quaroren.kiosk

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class AdminTest : AppTestBase() {

    @Before
    fun startAndLogIn() {
        // Setting up MainActivity is what starts the server that the http helper talks to.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        loginAsAdmin()
    }

    private fun post(path: String, body: Any) = http("POST", path, body)
    /**
     * content_version is read from the kiosk endpoint, so tests can check that an admin write
     * bumped it.
     */
    private fun version() = http("GET", "/api/kiosk").json().getString("version").toLong()

    /**
     * Each prize is posted with the new group's id, so it belongs to that group.
     */
    private fun newGroup(name: String, vararg prizes: JSONObject): Long {
        val g = post("/api/admin/groups", JSONObject().put("name", name)).json().getLong("id")
        prizes.forEach { post("/api/admin/prizes", it.put("group_id", g)) }
        return g
    }

    @Test
    fun everyAdminRouteButStatusSetupAndLoginNeedsASession() {
        // Dropping the cookie makes the following requests anonymous.
        cookie = null
        assertEquals(200, http("GET", "/api/admin/status").status)
        for ((method, path) in listOf("GET" to "settings", "POST" to "settings", "GET" to "slides", "DELETE" to "slides/1",
            "GET" to "groups", "POST" to "prizes", "POST" to "media?name=a.png", "GET" to "plays", "POST" to "redeem",
            "GET" to "export", "POST" to "import", "GET" to "licence", "POST" to "sms-test", "POST" to "product")) {
            // POSTs send "{}" so the 401 comes from the session check and not from a missing body.
            assertEquals("$method $path", 401, http(method, "/api/admin/$path", if (method == "POST") "{}" else null).status)
        }
        assertEquals(401, post("/api/admin/login", JSONObject().put("password", "wrong")).status)
        // Login succeeds with the password the base class set up, and fails with any other.
        assertEquals(200, post("/api/admin/login", JSONObject().put("password", "s3cret-pass")).status)
    }

    @Test
    fun settingsWriteOnlyKnownKeysAndHashThePins() {
        val before = version()
        assertEquals(200, post("/api/admin/settings", JSONObject().put("store_name", "Corner Shop").put("claim_prefix", "CS-")
            .put("exit_pin", "1357").put("staff_pin", "2222")).status)
        // Saving settings must raise content_version so kiosks reload.
        assertTrue(version() > before)
        assertEquals(com.quaroren.kiosk.server.KioskServer.sha("1357"), db.get("exit_pin_hash"))
        val read = http("GET", "/api/admin/settings").json()
        assertEquals("Corner Shop", read.getString("store_name"))
        // No PIN or hash key may come back from the settings read.
        assertFalse(read.keys().asSequence().any { it.endsWith("_hash") || it.endsWith("_pin") })

        // Both stored-only keys and unknown names refuse the whole request, so the store_name
        // change sent with them is not written.
        for (bad in listOf("licence_token", "trial_local_start", "exit_pin_hash", "admin_password_hash", "nonsense")) {
            assertEquals(bad, 400, post("/api/admin/settings", JSONObject().put("store_name", "Changed").put(bad, "x")).status)
        }
        assertEquals("Corner Shop", db.get("store_name"))
        assertEquals(null, db.get("licence_token"))
        assertEquals("Corner Shop", http("GET", "/api/kiosk").json().getJSONObject("settings").getString("store_name"))
    }

    @Test
    fun slidesGroupsAndPrizesAreEditedAndDeleted() {
        val id = post("/api/admin/slides", JSONObject().put("type", "text").put("title", "Hello")).json().getLong("id")
        // Posting with an id updates that row's title in place instead of adding a slide.
        post("/api/admin/slides", JSONObject().put("id", id).put("title", "Welcome"))
        val kiosk = http("GET", "/api/kiosk").json().getJSONArray("slides")
        assertEquals("Welcome", kiosk.getJSONObject(0).getString("title"))

        val g = newGroup("Drinks", JSONObject().put("label", "Coffee").put("stock", 5))
        val groups = http("GET", "/api/admin/groups").json().getJSONArray("groups")
        val prize = groups.getJSONObject(0).getJSONArray("prizes").getJSONObject(0)
        assertEquals("Coffee", prize.getString("label"))
        // A new prize starts with awarded at 0.
        assertEquals(0, prize.getInt("awarded"))

        assertEquals(200, http("DELETE", "/api/admin/slides/$id").status)
        assertEquals(200, http("DELETE", "/api/admin/groups/$g").status)
        assertEquals(0, http("GET", "/api/kiosk").json().getJSONArray("slides").length())
        // After its group is deleted, no prizes remain, which the test checks straight in the
        // database.
        assertEquals(0, db.long("SELECT COUNT(*) FROM prizes"))
    }

    @Test
    fun mediaIsUploadedAndServedWithRanges() {
        assertEquals("/media/clip.mp4", post("/api/admin/media?name=clip.mp4", "0123456789".toByteArray()).json().getString("url"))
        // The %2F decodes to "../evil.sh", which the name pattern refuses.
        assertEquals(400, post("/api/admin/media?name=..%2Fevil.sh", "x".toByteArray()).status)
        assertEquals(400, post("/api/admin/media?name=a.b.c", "x".toByteArray()).status)

        val whole = http("GET", "/media/clip.mp4")
        assertEquals(200, whole.status)
        assertEquals("0123456789", whole.body)
        assertEquals("bytes", whole.header("Accept-Ranges"))
        // Bytes 2 through 5 of "0123456789" are "2345", so the answer is 206 with Content-Range
        // "bytes 2-5/10".
        val part = http("GET", "/media/clip.mp4", headers = mapOf("Range" to "bytes=2-5"))
        assertEquals(206, part.status)
        assertEquals("2345", part.body)
        assertEquals("bytes 2-5/10", part.header("Content-Range"))
        // An open-ended range runs to the last byte, so "bytes=7-" gives "789".
        assertEquals("789", http("GET", "/media/clip.mp4", headers = mapOf("Range" to "bytes=7-")).body)
        assertEquals(404, http("GET", "/media/none.mp4").status)
    }

    @Test
    fun aClaimCodeIsRedeemedOnce() {
        val g = newGroup("Main", JSONObject().put("label", "Mug"))
        // One play draws the group's only prize and returns its claim code.
        val code = post("/api/play", JSONObject().put("group_id", g).put("phone", "0771234567")).json().getString("code")
        assertEquals(404, post("/api/admin/redeem", JSONObject().put("code", "NOPE")).status)
        val redeemed = post("/api/admin/redeem", JSONObject().put("code", code))
        assertEquals(200, redeemed.status)
        assertFalse(redeemed.json().isNull("redeemed_at"))
        // A second redeem of the same code answers 409.
        assertEquals(409, post("/api/admin/redeem", JSONObject().put("code", code)).status)
        val plays = http("GET", "/api/admin/plays").json().getJSONArray("plays")
        assertEquals(code, plays.getJSONObject(0).getString("claim_code"))
    }

    @Test
    fun exportThenImportKeepsAwardedCounts() {
        post("/api/admin/settings", JSONObject().put("claim_prefix", "QK"))
        post("/api/admin/media?name=logo.png", "png".toByteArray())
        post("/api/admin/slides", JSONObject().put("type", "image").put("media", "/media/logo.png"))
        val g = newGroup("Main", JSONObject().put("label", "Mug"))
        // This play raises the Mug prize's awarded count to 1 before the export.
        post("/api/play", JSONObject().put("group_id", g).put("phone", "0771234567"))

        val export = http("GET", "/api/admin/export?sections=content,game,branding")
        assertTrue(export.header("Content-Disposition")!!.startsWith("attachment"))
        val bundle = export.json()
        // The export lists logo.png because the image slide refers to /media/logo.png.
        assertEquals(listOf("logo.png"), bundle.getJSONArray("media").let { a -> (0 until a.length()).map { a.getString(it) } })

        // Changing claim_prefix after the export shows that the import writes it back to "QK".
        post("/api/admin/settings", JSONObject().put("claim_prefix", "XX"))
        val applied = post("/api/admin/import", bundle)
        assertEquals(200, applied.status)
        assertEquals(JSONArray(listOf("content", "game", "branding")).toString(), applied.json().getJSONArray("applied").toString())
        assertEquals("QK", db.get("claim_prefix"))
        // The awarded count kept in the bundle survives the import.
        assertEquals(1, db.long("SELECT awarded FROM prizes WHERE label='Mug'"))
        assertEquals(1, db.long("SELECT COUNT(*) FROM slides"))
    }

    @Test
    fun importWithMissingMediaAppliesNothing() {
        // The bundle names media that were never uploaded, so the import must stop before
        // applying.
        val bundle = JSONObject().put("v", 1).put("media", JSONArray().put("gone.png"))
            .put("content", JSONObject().put("slides", JSONArray().put(JSONObject().put("type", "image").put("media", "/media/gone.png"))))
        post("/api/admin/slides", JSONObject().put("type", "text").put("title", "Keep me"))
        val r = post("/api/admin/import", bundle)
        assertEquals(409, r.status)
        assertEquals("gone.png", r.json().getJSONArray("missing").getString(0))
        // The slide saved before the failed import is still the only one.
        assertEquals("Keep me", db.one("SELECT title FROM slides")!!.getString("title"))
    }

    @Test
    fun licenceShowsTheTrialAndTheRemoteLink() {
        val l = http("GET", "/api/admin/licence").json()
        assertEquals("trial", l.getString("state"))
        // A fresh install reports a trial with 14 days left and a remote link that is not allowed.
        assertEquals(14, l.getInt("daysLeft"))
        assertFalse(l.getJSONObject("remote").getBoolean("allowed"))
    }
}
