/*
 * Drives the prize game through /api/play and /api/kiosk, seeding groups, prizes and slides
 * straight into the app's database, then checking both the replies and the rows written to plays
 * and prizes. The activity is set up before each test, and the helpers return the new row ids that
 * later play calls use. Tests cover the winning path, the refusals (400 bad phone, 404 inactive
 * group, 409 repeat phone or nothing left to draw, 403 expired trial), the draw's exclusion of
 * exhausted and zero-weight prizes, and the slide schedule.
 */
package com.quaroren.kiosk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class GameTest : AppTestBase() {

    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns the new group's id; active defaults to 1 so the group can be played.
     */
    private fun group(name: String, active: Int = 1) =
        db.exec("INSERT INTO groups(name,active) VALUES(?,?)", name, active)

    /**
     * stock and awarded together decide exhaustion: stock 2 with awarded 2 leaves nothing to draw.
     */
    private fun prize(group: Long, label: String, weight: Double = 1.0, stock: Int? = null, awarded: Int = 0) =
        db.exec("INSERT INTO prizes(group_id,label,weight,stock,awarded) VALUES(?,?,?,?,?)", group, label, weight, stock, awarded)

    private fun play(group: Long, phone: String) =
        http("POST", "/api/play", JSONObject().put("group_id", group).put("phone", phone))

    @Test
    fun aPlayWinsAPrizeWithAClaimCode() {
        db.set("claim_prefix", "QK-")
        db.set("game_type", "wheel")
        val g = group("Drinks")
        val p = prize(g, "Coffee", stock = 3)
        assertEquals(1, http("GET", "/api/kiosk").json().getJSONArray("groups").getJSONObject(0).getJSONArray("prizes").length())

        // A spaced international number must be stored as 0771234567 and masked in the reply as
        // 077 ••• 4567.
        val r = play(g, "+94 77 123 4567")
        assertEquals(200, r.status)
        val won = r.json()
        assertEquals("Coffee", won.getString("prize"))
        assertTrue(won.getString("code").matches(Regex("QK-[A-Z0-9]{6}")))
        assertEquals("077 ••• 4567", won.getString("phone"))
        // No SMS settings are made, so the reply's sms field stays null.
        assertTrue(won.isNull("sms"))
        assertEquals(1, db.long("SELECT awarded FROM prizes WHERE id=?", p))
        // Binding null to IS ? counts plays not yet redeemed.
        assertEquals(1, db.long("SELECT COUNT(*) FROM plays WHERE redeemed_at IS ?", null))
        val row = db.one("SELECT * FROM plays")!!
        assertEquals("0771234567", row.getString("phone"))
        assertEquals(won.getString("code"), row.getString("claim_code"))
        assertEquals("Drinks", row.getString("group_name"))
        assertEquals("wheel", row.getString("game"))
        assertEquals("prizes", row.getString("module"))
    }

    @Test
    fun badPhoneInactiveGroupAndSecondPlayAreRefused() {
        val g = group("Main")
        prize(g, "Mug")
        val bad = play(g, "12345")
        assertEquals(400, bad.status)
        assertEquals(com.quaroren.kiosk.server.Phone.ERROR, bad.json().getString("error"))
        // An inactive group answers 404.
        assertEquals(404, play(group("Hidden", active = 0), "0771234567").status)
        assertEquals(200, play(g, "0771234567").status)
        // 94771234567 is the same phone as 0771234567 once normalised, so the repeat is refused
        // with 409 and only one play row exists.
        assertEquals(409, play(g, "94771234567").status)
        assertEquals(1, db.long("SELECT COUNT(*) FROM plays"))
    }

    @Test
    fun exhaustedAndZeroWeightPrizesAreNeverDrawn() {
        val g = group("Main")
        // Gone is exhausted and left out of the kiosk list. Never has weight 0, so it is listed
        // but never drawn. That leaves Last as the only result for three plays, which use up its
        // stock of 3, so a fourth phone gets 409 and no row.
        prize(g, "Gone", stock = 2, awarded = 2)
        prize(g, "Never", weight = 0.0)
        val last = prize(g, "Last", stock = 3)
        val kioskPrizes = http("GET", "/api/kiosk").json().getJSONArray("groups").getJSONObject(0).getJSONArray("prizes")
        assertEquals(listOf("Never", "Last"), (0 until kioskPrizes.length()).map { kioskPrizes.getJSONObject(it).getString("label") })
        // Each play uses a different phone, so the one-play-per-phone rule doesn't interfere.
        for (i in 1..3) assertEquals("Last", play(g, "07700000$i$i").json().getString("prize"))
        assertEquals(3, db.long("SELECT awarded FROM prizes WHERE id=?", last))
        val none = play(g, "0779999999")
        assertEquals(409, none.status)
        assertEquals(0, db.long("SELECT COUNT(*) FROM plays WHERE phone='0779999999'"))
    }

    @Test
    fun anExpiredTrialStopsPlay() {
        val g = group("Main")
        prize(g, "Mug")
        // Backdates the local trial start by 15 days; the licence must read expired, play answers
        // 403 and nothing is stored.
        db.set("trial_local_start", System.currentTimeMillis() - 15L * 86_400_000)
        assertEquals("expired", http("GET", "/api/kiosk").json().getJSONObject("licence").getString("state"))
        assertEquals(403, play(g, "0771234567").status)
        assertEquals(0, db.long("SELECT COUNT(*) FROM plays"))
    }

    @Test
    fun slidesOutsideTheirWindowAreLeftOut() {
        // Slides whose window has ended or not yet begun are dropped. A missing start or end
        // leaves that side open, a date-only start is accepted, and active 0 hides a slide
        // whatever its window.
        for ((title, from, until) in listOf(
            Triple("past", "2020-01-01T00:00", "2020-02-01T00:00"),
            Triple("now", "2020-01-01", null),
            Triple("future", "2999-01-01T09:00", null),
            Triple("open", null, "2999-12-31T23:59"),
        )) db.exec("INSERT INTO slides(type,title,starts_at,ends_at,sort) VALUES('text',?,?,?,0)", title, from, until)
        db.exec("INSERT INTO slides(type,title,active) VALUES('text','off',0)")
        val slides = http("GET", "/api/kiosk").json().getJSONArray("slides")
        assertEquals(listOf("now", "open"), (0 until slides.length()).map { slides.getJSONObject(it).getString("title") })
    }
}
