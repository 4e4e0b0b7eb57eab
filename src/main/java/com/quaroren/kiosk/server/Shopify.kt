/*
 * Connects the kiosk to a Shopify store's Admin GraphQL API. It checks the connection, looks up
 * and creates single-use discount codes, resolves collections and saves guests as tagged,
 * email-subscribed customers. Every public call goes through graphql, which gets the domain from
 * normaliseDomain and a token from accessToken, sends the request through post, and turns HTTP,
 * parse and top-level GraphQL failures into ShopifyError. Mutation user errors are checked by each
 * caller through userErrors. Settings are read from db on every call, so changes apply at once;
 * only a minted token is cached in this instance.
 */
package com.quaroren.kiosk.server

import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Shopify(private val db: Db) {

    /** A failure reported by or on the way to Shopify. [permanent] means a
     *  retry won't help; [login] means the store's credentials or the app's
     *  scopes need attention. */
    class ShopifyError(message: String, val permanent: Boolean = false, val login: Boolean = false) :
        Exception(message)

    /**
     * The cached minted token, its expiry in epoch milliseconds, and the domain|id|secret key it
     * was minted for. They are read and written only under this instance's monitor.
     */
    private var token: String? = null
    private var tokenExpires = 0L
    private var tokenFor = ""

    /** The store's .myshopify.com domain, or null if it's unset or malformed. */
    fun domain(): String? = normaliseDomain(db.get("shopify_domain"))

    /**
     * True when the domain is valid and there is either a pasted token or both a client id and
     * secret. It doesn't contact Shopify; test is what proves the values work.
     */
    fun configured(): Boolean =
        domain() != null && (!db.get("shopify_token").isNullOrBlank() ||
            (!db.get("shopify_client_id").isNullOrBlank() && !db.get("shopify_client_secret").isNullOrBlank()))

    /**
     * Synchronized so concurrent callers can't mint two tokens or see the three cache fields
     * half-updated. graphql clears token under the same monitor.
     */
    @Synchronized
    private fun accessToken(): String {
        // A manually pasted private-app token wins; otherwise mint one with
        // the app's own credentials.
        db.get("shopify_token")?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        val dom = domain() ?: throw ShopifyError("Enter the store's .myshopify.com address", permanent = true, login = true)
        val id = db.get("shopify_client_id").orEmpty().trim()
        val secret = db.get("shopify_client_secret").orEmpty().trim()

        // Keying the cache on all three settings means a changed domain, id or secret mints a new
        // token instead of reusing the old one.
        val cacheKey = "$dom|$id|$secret"
        token?.let {
            if (tokenFor == cacheKey && System.currentTimeMillis() < tokenExpires) return it
        }

        // Uses the client-credentials grant, form-encoded. URLEncoder keeps characters such as &
        // or = in the values from splitting the body.
        val body = "grant_type=client_credentials" +
                "&client_id=${URLEncoder.encode(id, "UTF-8")}" +
                "&client_secret=${URLEncoder.encode(secret, "UTF-8")}"
        val (status, resp) = Sms.http(
            "POST", "https://$dom/admin/oauth/access_token",
            mapOf("Content-Type" to "application/x-www-form-urlencoded", "Accept" to "application/json"), body,
        )
        // A reply that isn't JSON becomes an empty object, so at is empty and the error below
        // quotes the raw body instead.
        val json = runCatching { JSONObject(resp) }.getOrDefault(JSONObject())
        val at = json.optString("access_token")
        if (status !in 200..299 || at.isEmpty()) {
            // The reason comes from error_description, then error, then the first 160 characters
            // of the body.
            val why = json.optString("error_description").ifEmpty { json.optString("error") }
                .ifEmpty { resp.take(160) }
            // A 4xx is permanent and a login problem, except 429, which is only permanent. A 5xx
            // is neither.
            throw ShopifyError(
                "Shopify didn't accept the app's Client ID / secret (HTTP $status" +
                    (if (why.isNotBlank()) ": $why" else "") + ")",
                permanent = status in 400..499,
                login = status in 400..499 && status != 429,
            )
        }
        // For example, expires_in 86399 keeps the token for 85799 s, and expires_in 300 gives
        // -300, which is raised to 60 s. A missing expires_in counts as 86399.
        token = at
        tokenFor = cacheKey
        // Refresh ten minutes before Shopify's expiry, but keep it for at
        // least a minute.
        tokenExpires = System.currentTimeMillis() +
            (json.optLong("expires_in", 86399) - 600).coerceAtLeast(60) * 1000
        return at
    }

    /**
     * Runs one GraphQL call and returns its data object, or an empty object when data is absent.
     */
    private fun graphql(query: String, variables: JSONObject = JSONObject()): JSONObject {
        val dom = domain() ?: throw ShopifyError("Enter the store's .myshopify.com address", permanent = true)

        var (st, resp) = post(dom, accessToken(), query, variables)
        // A token the kiosk minted for itself may have expired: drop it and
        // retry once. One the operator pasted is not retried.
        if (st == 401 && db.get("shopify_token").isNullOrBlank()) {
            // Clearing token makes accessToken mint a new one instead of returning the cached
            // value Shopify just rejected.
            synchronized(this) { token = null }
            post(dom, accessToken(), query, variables).also { st = it.first; resp = it.second }
        }
        // After the single retry, 401, 403 and 404 point to a wrong address, a missing install or
        // missing scopes, so they are permanent and flagged as login problems.
        if (st == 401 || st == 403 || st == 404)
            throw ShopifyError(
                "Shopify refused the request (HTTP $st). Check the store address, " +
                    "and that the app is installed on the store with the " +
                    "write_discounts and write_customers scopes.", permanent = true, login = true)
        // Any other non-2xx status, such as 429 or 5xx, stays non-permanent.
        if (st !in 200..299) throw ShopifyError("Shopify answered HTTP $st ${resp.take(160)}")
        val json = runCatching { JSONObject(resp) }.getOrElse { throw ShopifyError("Shopify sent an unreadable answer") }

        // A 2xx reply can still carry a top-level errors array. Entries are read as objects with a
        // message, or else as plain strings.
        val errs = json.optJSONArray("errors")
        if (errs != null && errs.length() > 0) {
            val why = (0 until errs.length()).joinToString("; ") {
                errs.optJSONObject(it)?.optString("message") ?: errs.optString(it)
            }
            // Messages mentioning access or scope count as permission problems. findCollection
            // depends on this login flag and the word access.
            val acl = why.contains("access", true) || why.contains("scope", true)
            throw ShopifyError("Shopify: $why", permanent = acl, login = acl)
        }
        return json.optJSONObject("data") ?: JSONObject()
    }

    private fun post(shop: String, t: String, query: String, variables: JSONObject): Pair<Int, String> =
        Sms.http(
            "POST", "https://$shop/admin/api/$API_VERSION/graphql.json",
            mapOf("Content-Type" to "application/json", "X-Shopify-Access-Token" to t),
            JSONObject().put("query", query).put("variables", variables).toString(),
        )

    /**
     * Joins each user error's message with "; ", or returns null when the array is absent or
     * empty, so callers can throw with ?.let.
     */
    private fun userErrors(arr: JSONArray?): String? =
        if (arr == null || arr.length() <= 0) null
        else (0 until arr.length()).joinToString("; ") { arr.getJSONObject(it).optString("message") }

    /** Checks the connection. Returns a human label for the store. */
    fun test(): String {
        val data = graphql("query Shop { shop { name myshopifyDomain currencyCode } }")
        val shop = data.optJSONObject("shop") ?: throw ShopifyError("No shop in the answer")
        return "${shop.optString("name")} (${shop.optString("myshopifyDomain")}, ${shop.optString("currencyCode")})"
    }

    /** Whether a discount with this code already exists in the store. */
    fun exists(code: String): Boolean {
        val data = graphql(
            "query FindCoupon(${'$'}code: String!) { codeDiscountNodeByCode(code: ${'$'}code) { id } }",
            JSONObject().put("code", code),
        )
        // isNull is true for an explicit null and for a missing key, so an empty data object also
        // reads as no such code.
        return !data.isNull("codeDiscountNodeByCode")
    }

    /**
     * Creates a single-use coupon, usable once per customer.
     */
    fun createDiscount(
        code: String, title: String, type: String, value: Double,
        endsAt: Instant?, minOrder: Double?, collectionId: String? = null,
    ): String {
        // Any type other than "percent" is a fixed amount. A percent of 15 becomes 0.15, 150 is
        // clamped to 1.0, and negative values become 0.0.
        val amount = if (type == "percent")
            JSONObject().put("percentage", (value / 100.0).coerceIn(0.0, 1.0))
        else JSONObject().put("discountAmount",
            JSONObject().put("amount", money(value)).put("appliesOnEachItem", false))

        // A null or blank collectionId applies the discount to all items; otherwise it applies to
        // that one collection.
        val items = if (collectionId.isNullOrBlank()) JSONObject().put("all", true)
        else JSONObject().put("collections", JSONObject().put("add", JSONArray().put(collectionId)))

        // startsAt is set a minute back so the code counts as already started. A null endsAt is
        // sent as an explicit JSON null, and the title is cut to 255 characters.
        val basic = JSONObject()
            .put("title", title.take(255))
            .put("code", code)
            .put("startsAt", Instant.now().minusSeconds(60).toString())
            .put("endsAt", endsAt?.toString() ?: JSONObject.NULL)
            .put("context", JSONObject().put("all", "ALL"))
            .put("customerGets", JSONObject().put("value", amount).put("items", items))
            .put("usageLimit", 1)
            .put("appliesOncePerCustomer", true)
        // A zero or negative minimum means none. A minimum of 25.0 is sent as "25" through money.
        if (minOrder != null && minOrder > 0)
            basic.put("minimumRequirement",
                JSONObject().put("subtotal", JSONObject().put("greaterThanOrEqualToSubtotal", money(minOrder))))

        val data = graphql(
            "mutation CreateCoupon(${'$'}d: DiscountCodeBasicInput!) { discountCodeBasicCreate(basicCodeDiscount: ${'$'}d) { codeDiscountNode { id } userErrors { field code message } } }",
            JSONObject().put("d", basic),
        )
        val payload = data.optJSONObject("discountCodeBasicCreate")
            ?: throw ShopifyError("Shopify didn't create the discount")
        // User errors are permanent, since the same input would be rejected again.
        userErrors(payload.optJSONArray("userErrors"))?.let { throw ShopifyError("Shopify: $it", permanent = true) }
        return payload.optJSONObject("codeDiscountNode")?.optString("id")
            ?: throw ShopifyError("Shopify didn't create the discount")
    }

    data class Collection(val id: String, val title: String, val products: Int)

    /** Resolves what the operator pasted — a full URL, a bare handle, a
     *  numeric id or a collection gid — into a Shopify collection. */
    fun findCollection(input: String): Collection {
        /**
         * For example, a link ending in /collections/Accessories/?page=2 loses its query and
         * trailing slash, and the regex gives "Accessories". Input without a collections/ segment
         * falls back to the text after the last slash, so "123" stays "123".
         */
        val raw = input.trim()
        // Strip the query and fragment before taking the handle.
        val handle = raw.substringBefore('?').substringBefore('#').trimEnd('/')
            .let { Regex("collections/([^/]+)$").find(it)?.groupValues?.get(1) ?: it.substringAfterLast('/') }

        val data = try {
            when {
                // A full gid is tested first on raw and used as given.
                raw.startsWith("gid://shopify/Collection/") ->
                    graphql(GET_COLLECTION, JSONObject().put("id", raw))
                // An all-digit handle is taken as a numeric id and wrapped into a gid.
                handle.matches(Regex("\\d+")) ->
                    graphql(GET_COLLECTION, JSONObject().put("id", "gid://shopify/Collection/$handle"))
                // The match ignores case, but the handle is sent lowercased, so Accessories finds
                // accessories. Anything else is rejected without calling Shopify.
                handle.matches(Regex("[a-z0-9][a-z0-9-]*", RegexOption.IGNORE_CASE)) ->
                    graphql("query FindCollection(${'$'}handle: String!) { collectionByIdentifier(identifier: { handle: ${'$'}handle }) { id title productsCount { count } } }",
                        JSONObject().put("handle", handle.lowercase()))
                else -> throw ShopifyError(
                    "Paste the collection's link, for example https://www.yourstore.lk/collections/accessories",
                    permanent = true)
            }
        } catch (e: ShopifyError) {
            // A token without read_products is refused with an access error.
            if (e.login && e.message.orEmpty().contains("access", ignoreCase = true)) {
                // Only login errors that mention access become this read_products hint; every
                // other error is rethrown unchanged.
                throw ShopifyError(
                    "To link collections, add the read_products scope to the " +
                        "kiosk's Shopify app, release it and approve the update " +
                        "in your store", permanent = true)
            }
            throw e
        }
        /**
         * Lookups by gid or number answer under collection, lookups by handle under
         * collectionByIdentifier. Null in both means no match.
         */
        val c = data.optJSONObject("collection")
            ?: data.optJSONObject("collectionByIdentifier")
            ?: throw ShopifyError(
                "Shopify has no collection \"$handle\". Copy the link from " +
                    "the collection's page on your online store.", permanent = true)
        return Collection(
            id = c.getString("id"),
            title = c.optString("title"),
            products = c.optJSONObject("productsCount")?.optInt("count") ?: 0,
        )
    }

    /** Saves the guest as a customer, tags them and opts them into the
     *  shop's email marketing. */
    fun saveSubscriber(email: String, phone: String?, name: String?, tag: String) {
        // Splits at the first run of whitespace, so "Ann Marie Lee" gives "Ann" and "Marie Lee". A
        // null or blank name gives one empty part, and both names are then left out of the input.
        val parts = (name ?: "").trim().split(Regex("\\s+"), limit = 2)
        val first = parts.getOrElse(0) { "" }
        val last = parts.getOrElse(1) { "" }

        var (customerId, ue) = saveCustomer(email, first, last, phone, withPhone = true)
        // Shopify rejects the whole mutation over a phone it can't accept:
        // try again without it.
        if (customerId == null && phone != null) {
            // The retry is made only when a phone was given and the first attempt returned no id.
            val r = saveCustomer(email, first, last, phone, withPhone = false)
            customerId = r.first; ue = r.second
        }
        // The errors reported come from the last attempt, or a generic message is used when there
        // were none.
        if (customerId == null)
            throw ShopifyError("Shopify: ${ue ?: "couldn't save the customer"}", permanent = true)

        // Tags the customer and sets email consent to SUBSCRIBED with single opt-in in one
        // request, stamped with the current time, using the id from saveCustomer.
        val tagData = graphql(
            "mutation TagAndSubscribe(${'$'}id: ID!, ${'$'}tags: [String!]!, ${'$'}consent: CustomerEmailMarketingConsentUpdateInput!) { tagsAdd(id: ${'$'}id, tags: ${'$'}tags) { userErrors { field message } } customerEmailMarketingConsentUpdate(input: ${'$'}consent) { userErrors { field code message } } }",
            JSONObject()
                .put("id", customerId)
                .put("tags", JSONArray().put(tag))
                .put("consent", JSONObject()
                    .put("customerId", customerId)
                    .put("emailMarketingConsent", JSONObject()
                        .put("marketingState", "SUBSCRIBED")
                        .put("marketingOptInLevel", "SINGLE_OPT_IN")
                        .put("consentUpdatedAt", Instant.now().toString()))),
        )
        // Tag errors are reported first; consent errors show only when tagging had none.
        val e = userErrors(tagData.optJSONObject("tagsAdd")?.optJSONArray("userErrors"))
            ?: userErrors(tagData.optJSONObject("customerEmailMarketingConsentUpdate")?.optJSONArray("userErrors"))
        if (e != null) throw ShopifyError("Shopify: $e", permanent = true)
    }

    /** customerSet upserts the customer keyed on the email. Returns the
     *  customer id, if any, and the user errors, if any. */
    private fun saveCustomer(
        email: String, first: String, last: String, phone: String?, withPhone: Boolean,
    ): Pair<String?, String?> {
        val input = JSONObject().put("email", email)
        if (first.isNotEmpty()) input.put("firstName", first)
        if (last.isNotEmpty()) input.put("lastName", last)
        // The phone is sent as "+" followed by Phone.intl's result, and only when withPhone is
        // set.
        if (withPhone && phone != null) input.put("phone", "+" + Phone.intl(phone))

        // The identifier and the input both carry the email. A missing customerSet becomes an
        // empty object, which yields (null, null).
        val data = graphql(
            "mutation SaveCustomer(${'$'}identifier: CustomerSetIdentifiers, ${'$'}input: CustomerSetInput!) { customerSet(identifier: ${'$'}identifier, input: ${'$'}input) { customer { id } userErrors { field code message } } }",
            JSONObject()
                .put("identifier", JSONObject().put("email", email))
                .put("input", input),
        ).optJSONObject("customerSet") ?: JSONObject()

        return data.optJSONObject("customer")?.optString("id") to
            userErrors(data.optJSONArray("userErrors"))
    }

    companion object {
        /** Admin API version used for GraphQL calls. */
        const val API_VERSION = "2026-07"

        private const val GET_COLLECTION = "query GetCollection(${'$'}id: ID!) { collection(id: ${'$'}id) { id title productsCount { count } } }"

        /**
         * Whole numbers drop their decimals, and other values get two decimals with a dot in any
         * locale. For example, 10.0 gives "10", 9.5 gives "9.50" and 9.999 gives "10.00".
         */
        private fun money(v: Double) =
            if (v == Math.floor(v)) v.toLong().toString()
            else String.format(Locale.US, "%.2f", v)

        /** "https://foo.myshopify.com/" or just "foo" → "foo.myshopify.com",
         *  and null when the result isn't shaped like a shop domain. */
        fun normaliseDomain(input: String?): String? {
            var d = (input ?: "").trim().lowercase()
                .removePrefix("https://").removePrefix("http://")
                .substringBefore('/')
            if (d.isEmpty()) return null
            // A bare name such as "foo" gets the suffix. "foo.com" already has a dot, fails the
            // pattern and gives null.
            if (!d.contains('.')) d += ".myshopify.com"
            return d.takeIf { it.matches(Regex("^[a-z0-9][a-z0-9-]*\\.myshopify\\.com$")) }
        }
    }
}
