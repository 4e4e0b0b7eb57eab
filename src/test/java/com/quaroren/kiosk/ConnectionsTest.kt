/*
 * Exercises the admin panel's outside connections against the local servers that StandIns.start
 * brings up. These cover test SMS through HutchStandIn and a custom gateway, test email over SMTP,
 * and Shopify shop and collection lookups. They also cover plays whose win sends an SMS, creates a
 * coupon or sends an email. Each test stores settings through the settings route with the admin
 * cookie, seeds groups and prizes straight into the app's database through db, then calls a route.
 * Afterwards it checks both the JSON reply and what the StandIns servers recorded.
 */
package com.quaroren.kiosk

import com.quaroren.kiosk.server.Products
import com.quaroren.kiosk.stubs.HutchStandIn
import com.quaroren.kiosk.stubs.ShopifyStandIn
import com.quaroren.kiosk.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ConnectionsTest : AppTestBase() {

    /**
     * Runs StandIns.start, sets up MainActivity and logs in, in that order, so every test starts
     * with StandIns running and an admin cookie that the settings and test routes need.
     */
    @Before
    fun startAndLogIn() {
        StandIns.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        loginAsAdmin()
    }

    /**
     * Posts with the admin cookie, sending an empty JSON object by default so routes that take no
     * input can be called bare.
     */
    private fun post(path: String, body: JSONObject = JSONObject()) = http("POST", path, body)
    /**
     * Saves the pairs through the settings route and fails the test at once unless it answers 200,
     * so a later failure can't come from a rejected setting.
     */
    private fun settings(vararg kv: Pair<String, String>) =
        assertEquals(200, post("/api/admin/settings", JSONObject(kv.toMap())).status)

    /**
     * Points the Shopify settings at the StandIns Shopify server by its client id and secret; the
     * domain is given as a bare shop name.
     */
    private fun useShopify() = settings("shopify_domain" to "quaroren-demo", "shopify_client_id" to ShopifyStandIn.CLIENT_ID,
        "shopify_client_secret" to ShopifyStandIn.CLIENT_SECRET)

    /**
     * Points SMTP at the local StandIns mail server without TLS; the password is a parameter so a
     * test can send a wrong one and read the reported error.
     */
    private fun useSmtp(password: String = StandIns.SMTP_PASSWORD) = settings("smtp_host" to "127.0.0.1",
        "smtp_port" to StandIns.SMTP_PORT.toString(), "smtp_security" to "none", "smtp_user" to StandIns.SMTP_USER, "smtp_password" to password)

    /**
     * Sends a test SMS to a local-format number and returns the JSON reply, whose ok flag and
     * detail the tests read.
     */
    private fun smsTest(text: String) = post("/api/admin/sms-test", JSONObject().put("phone", "0771234567").put("text", text)).json()

    /**
     * The token goes stale between the two sends, and exactly two logins are expected: the server
     * must log in again once after the 401 instead of failing. The number must leave in
     * international form, so 0771234567 is sent as 94771234567.
     */
    @Test
    fun smsTestThroughHutchReissuesAStaleTokenOnce() {
        settings("sms_provider" to "hutch", "hutch_username" to HutchStandIn.USER, "hutch_password" to HutchStandIn.PASSWORD,
            "hutch_mask" to "QUAROREN", "hutch_campaign" to "kiosk")
        assertTrue(smsTest("First").getBoolean("ok"))
        // Sets each token's expiry to 0, so HutchStandIn answers the next send with 401.
        StandIns.hutch.expireTokens()
        assertTrue(smsTest("Second").getBoolean("ok"))
        assertEquals(2, StandIns.hutch.logins)
        assertEquals(listOf("First", "Second"), StandIns.hutch.messages.map { it.getString("content") })
        assertEquals("94771234567", StandIns.hutch.messages[0].getString("numbers"))

        // With a wrong password the second login itself gets 401, so the failure detail has to
        // report the login status rather than the send's.
        settings("hutch_password" to "wrong")
        StandIns.hutch.expireTokens()
        val failed = smsTest("Third")
        assertFalse(failed.getBoolean("ok"))
        assertTrue(failed.getString("detail").contains("Hutch login failed (HTTP 401)"))
        // A request with an invalid phone and no text is rejected with 400.
        assertEquals(400, post("/api/admin/sms-test", JSONObject().put("phone", "123")).status)
    }

    @Test
    fun smsTestThroughTheCustomGatewayEscapesTheMessage() {
        // The phone and text are filled into the query string; form-style encoding is expected, so
        // spaces become +, & becomes %26 and quotes become %22, and the text can't add or break
        // query parameters.
        settings("sms_provider" to "custom", "sms_custom_url" to StandIns.gateway.url + "?to={to}&text={message}")
        assertTrue(smsTest("Tea & \"cake\"").getBoolean("ok"))
        assertEquals("/send?to=94771234567&text=Tea+%26+%22cake%22", StandIns.gateway.requests.last().uri)

        // POST with a JSON body template: the message must be JSON-escaped so the quotes and
        // newline survive parsing, and {to_local} gives the local form 0771234567 instead of the
        // 94 form.
        settings("sms_custom_url" to StandIns.gateway.url, "sms_custom_method" to "POST", "sms_custom_type" to "json",
            "sms_custom_body" to """{"to":"{to_local}","msg":"{message}"}""")
        assertTrue(smsTest("Say \"hi\"\nnow").getBoolean("ok"))
        val sent = StandIns.gateway.requests.last()
        assertEquals("application/json", sent.contentType)
        assertEquals("Say \"hi\"\nnow", JSONObject(sent.body).getString("msg"))
        assertEquals("0771234567", JSONObject(sent.body).getString("to"))
    }

    @Test
    fun aPrizePlaySendsTheFilledSms() {
        // sms_enabled makes a win send an SMS; the template's placeholders take the prize label,
        // store_name and the claim code.
        settings("sms_enabled" to "1", "sms_provider" to "custom", "sms_custom_url" to StandIns.gateway.url + "?m={message}",
            "store_name" to "Corner", "sms_template" to "{prize} at {store}, code {code}")
        // db.exec returns the new row id, used here as the group id; with a single prize the draw
        // can only give Mug.
        val g = db.exec("INSERT INTO groups(name) VALUES('Main')")
        db.exec("INSERT INTO prizes(group_id,label) VALUES(?,'Mug')", g)
        val won = post("/api/play", JSONObject().put("group_id", g).put("phone", "0771234567")).json()
        assertEquals("sent", won.getString("sms"))
        // The filled text is URL-encoded into the query, so 'Mug at Corner, code …' arrives with +
        // for spaces and %2C for the comma.
        assertEquals("/send?m=Mug+at+Corner%2C+code+${won.getString("code")}", StandIns.gateway.requests.last().uri)
        // The send result is also stored on the play row.
        assertEquals("sent", db.one("SELECT sms_status FROM plays")!!.getString("sms_status"))
    }

    @Test
    fun emailTestReachesTheSmtpServerAndAWrongPasswordIsReported() {
        useSmtp()
        val ok = post("/api/admin/email-test", JSONObject().put("to", "owner@corner.test")).json()
        assertTrue(ok.getString("detail"), ok.getBoolean("ok"))
        val mail = StandIns.smtp.receivedMessages.single()
        assertEquals("owner@corner.test", mail.allRecipients.single().toString())
        assertEquals("Test email from the kiosk", mail.subject)

        useSmtp("wrong")
        val bad = post("/api/admin/email-test", JSONObject().put("to", "owner@corner.test")).json()
        assertFalse(bad.getBoolean("ok"))
        assertTrue(bad.getString("detail"), bad.getString("detail").contains("didn't accept the username or password"))
    }

    @Test
    fun shopifyTestAndCollectionLinks() {
        // Before any Shopify settings exist, the test route answers 400.
        assertEquals(400, post("/api/admin/shopify-test").status)
        useShopify()
        val shop = post("/api/admin/shopify-test").json()
        assertEquals("Quaroren Demo Store (quaroren-demo.myshopify.com, LKR)", shop.getString("shop"))

        val g = db.exec("INSERT INTO groups(name,module) VALUES('Deals','coupons')")
        // The same collection must resolve from a full collection link with a trailing slash and
        // query, from a lowercase handle, and from a bare numeric id, each giving the title
        // Accessories.
        for (input in listOf("https://www.corner.lk/collections/Accessories/?page=2", "accessories", "411")) {
            val c = post("/api/admin/collection", JSONObject().put("group_id", g).put("input", input))
            assertEquals(input, "Accessories", c.json().getString("title"))
        }
        // What is stored on the group is the collection's global id, not the text that was typed.
        assertEquals("gid://shopify/Collection/411", db.one("SELECT collection_id FROM groups")!!.getString("collection_id"))
        // A handle with no match answers 400 and the error quotes that handle.
        val unknown = post("/api/admin/collection", JSONObject().put("group_id", g).put("input", "winter"))
        assertEquals(400, unknown.status)
        assertTrue(unknown.json().getString("error").contains("no collection \"winter\""))
    }

    @Test
    fun aCouponPlayCreatesTheDiscountEmailsTheGuestAndSavesTheSubscriber() {
        useShopify()
        useSmtp()
        // coupon_days, coupon_min_order and coupon_marketing are checked below against the expiry,
        // the discount's minimum subtotal and the saved customer's consent.
        settings("coupon_email_on" to "1", "coupon_marketing" to "1", "coupon_days" to "7", "coupon_min_order" to "2500",
            "email_template" to "Use {code} on {collection} by {expiry}")
        val g = db.exec("INSERT INTO groups(name,module,collection_id,collection_title) VALUES('Deals','coupons','gid://shopify/Collection/411','Accessories')")
        // A percent prize of 15 must reach Shopify as the fraction 0.15, limited to the group's
        // collection.
        db.exec("INSERT INTO prizes(group_id,label,discount_type,discount_value) VALUES(?,'15% off','percent',15)", g)
        val won = post("/api/play", JSONObject().put("group_id", g).put("phone", "0771234567").put("name", "Ann Lee")
            .put("email", "ann@guest.test").put("marketing", true)).json()
        assertEquals("created", won.getString("coupon"))
        assertEquals("sent", won.getString("email"))

        // The StandIns Shopify server keys discounts by code, so the coupon's code must equal the
        // claim code the play returned.
        val discount = StandIns.shopify.discounts.getValue(won.getString("code"))
        assertEquals(0.15, discount.getJSONObject("customerGets").getJSONObject("value").getDouble("percentage"), 1e-9)
        assertEquals("gid://shopify/Collection/411", discount.getJSONObject("customerGets").getJSONObject("items")
            .getJSONObject("collections").getJSONArray("add").getString(0))
        assertEquals("2500", discount.getJSONObject("minimumRequirement").getJSONObject("subtotal").getString("greaterThanOrEqualToSubtotal"))
        val customer = StandIns.shopify.customers.getValue("ann@guest.test")
        // The first name is split off the full name sent with the play, and the customer carries
        // the kiosk tag.
        assertEquals("Ann", customer.getString("firstName"))
        assertEquals("kiosk", customer.getJSONArray("tags").getString(0))
        assertEquals("SUBSCRIBED", customer.getJSONObject("emailMarketingConsent").getString("marketingState"))
        val mail = StandIns.smtp.receivedMessages.single()
        assertEquals("ann@guest.test", mail.allRecipients.single().toString())
        val row = db.one("SELECT * FROM plays")!!
        assertEquals("coupons", row.getString("module"))
        assertEquals("saved", row.getString("customer_status"))
        // A coupon play must record an expiry on its row.
        assertFalse(row.isNull("expires_at"))
    }

    @Test
    fun licenceActivationIsRefusedAndTheTrialStays() {
        // The key is refused with 400, and the licence state must stay trial afterwards.
        val r = post("/api/admin/licence", JSONObject().put("key", "QK-1234-5678"))
        assertEquals(400, r.status)
        assertEquals("This licence key isn't valid.", r.json().getString("error"))
        assertEquals("trial", http("GET", "/api/admin/licence").json().getString("state"))
    }

    @Test
    fun productImportRefusesLoopbackAndParsesSpecSheets() {
        // A loopback link is refused as not pointing to a public store, and a store link that
        // isn't a product page is refused as well.
        val r = post("/api/admin/product", JSONObject().put("link", "http://127.0.0.1:8080/products/chair"))
        assertEquals(400, r.status)
        assertEquals("That link doesn't point to a public store", r.json().getString("error"))
        assertEquals(400, post("/api/admin/product", JSONObject().put("link", "https://corner.lk/about")).status)

        // Each span holds a label paragraph and a content div. Entities are decoded, several
        // paragraphs are joined with ' · ', and a repeated label keeps only its first value.
        val page = """<span><p class="rte w-1/3 font-bold">Size</p><div class="x product-details__specifications__content">120 &times; 60 cm</div></span>
            <span><p class="rte w-1/3">Colour</p><div class="product-details__specifications__content"><p>Red</p><p>Blue</p></div></span>
            <span><p class="rte w-1/3">Size</p><div class="product-details__specifications__content">again</div></span>"""
        assertEquals("""[{"k":"Size","v":"120 × 60 cm"},{"k":"Colour","v":"Red · Blue"}]""", Products.specsFromProductPage(page).toString())
        // Table rows give key/value pairs from td or th cells, and a row whose first cell is empty
        // is dropped.
        assertEquals("""[{"k":"Weight","v":"4 kg"},{"k":"Legs","v":"Oak"}]""",
            Products.htmlToSpecs("<table><tr><td>Weight</td><td>4 kg</td></tr><tr><th>Legs</th><td>Oak</td></tr><tr><td></td><td>x</td></tr></table>").toString())
        // List items split at the colon; an item without one keeps an empty key and the whole text
        // as value.
        assertEquals("""[{"k":"Weight","v":"4 kg"},{"k":"","v":"Made in Kandy"}]""",
            Products.htmlToSpecs("<ul><li>Weight: 4 kg</li><li>Made in Kandy</li></ul>").toString())
        // The QR code must come back as an SVG with a 27 by 27 viewBox.
        val qr = Products.qrSvg("https://corner.lk/products/chair")
        assertTrue(qr.startsWith("<svg") && qr.contains("viewBox=\"0 0 27 27\"") && qr.contains("M1 1h1v1h-1z"))
    }
}
