/*
 * Stand-in for one Shopify store's Admin API, for tests and the start; not part of the app. It mints
 * client-credentials tokens at /admin/oauth/access_token and answers the GraphQL operations that the
 * kiosk sends to /admin/api/2026-07/graphql.json by operation name, from their variables: it keeps
 * discounts and customers in memory and reads collections from stubs/shopify-collections.json.
 */
package com.quaroren.kiosk.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each GraphQL request by the operation name that follows query or mutation, and does not
 * run the query, so the fields a query selects are ignored: each known operation returns one fixed
 * shape, and any other name gets an errors array where Shopify would run the query.
 */
class ShopifyStandIn(private val domain: String) {
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    /** code -> the discount input as sent */
    val discounts = ConcurrentHashMap<String, JSONObject>()
    /** email -> customer (id, input fields, tags, emailMarketingConsent) */
    val customers = ConcurrentHashMap<String, JSONObject>()
    private val collections = JSONArray(File("stubs/shopify-collections.json").readText())

    fun reset() { tokens.clear(); discounts.clear(); customers.clear() }

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/admin/oauth/access_token") {
            val form = StandIns.body(ex).split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            if (form["grant_type"] != "client_credentials" || form["client_id"] != CLIENT_ID || form["client_secret"] != CLIENT_SECRET)
                return StandIns.reply(ex, 401, JSONObject().put("error", "invalid_client").put("error_description", "Client authentication failed"))
            val token = "shpat_" + UUID.randomUUID().toString().replace("-", "")
            tokens.add(token)
            return StandIns.reply(ex, 200, JSONObject().put("access_token", token).put("scope", "write_discounts,write_customers,read_products").put("expires_in", 86399))
        }
        if (path != "/admin/api/2026-07/graphql.json") return StandIns.reply(ex, 404, JSONObject().put("errors", "Not Found"))
        if (ex.requestHeaders.getFirst("X-Shopify-Access-Token") !in tokens)
            return StandIns.reply(ex, 401, JSONObject().put("errors", "[API] Invalid API key or access token"))
        val req = JSONObject(StandIns.body(ex))
        val op = Regex("^\\s*(?:query|mutation)\\s+(\\w+)").find(req.getString("query"))?.groupValues?.get(1)
        val v = req.optJSONObject("variables") ?: JSONObject()
        val data = when (op) {
            "Shop" -> JSONObject().put("shop", JSONObject().put("name", "Quaroren Demo Store").put("myshopifyDomain", domain).put("currencyCode", "LKR"))
            "FindCoupon" -> JSONObject().put("codeDiscountNodeByCode",
                discounts[v.getString("code")]?.let { JSONObject().put("id", it.getString("id")) } ?: JSONObject.NULL)
            "CreateCoupon" -> JSONObject().put("discountCodeBasicCreate", createDiscount(v.getJSONObject("d")))
            "FindCollection" -> JSONObject().put("collectionByIdentifier", collection("handle", v.getString("handle")))
            "GetCollection" -> JSONObject().put("collection", collection("id", v.getString("id")))
            "SaveCustomer" -> JSONObject().put("customerSet", saveCustomer(v.getJSONObject("input")))
            "TagAndSubscribe" -> tagAndSubscribe(v)
            else -> return StandIns.reply(ex, 200, JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "Unknown operation $op"))))
        }
        StandIns.reply(ex, 200, JSONObject().put("data", data))
    }

    /**
     * Each user error built here has only a message and no field path, whatever the query asks
     * for.
     */
    private fun userErrors(vararg messages: String) = JSONArray().apply { messages.forEach { put(JSONObject().put("message", it)) } }

    private fun createDiscount(d: JSONObject): JSONObject {
        val code = d.getString("code")
        if (discounts.containsKey(code)) return JSONObject().put("codeDiscountNode", JSONObject.NULL).put("userErrors", userErrors("Code must be unique."))
        val id = "gid://shopify/DiscountCodeNode/${1000 + discounts.size}"
        discounts[code] = JSONObject(d.toString()).put("id", id)
        return JSONObject().put("codeDiscountNode", JSONObject().put("id", id)).put("userErrors", JSONArray())
    }

    private fun collection(key: String, value: String): Any {
        for (i in 0 until collections.length()) {
            val c = collections.getJSONObject(i)
            if (c.getString(key) == value)
                return JSONObject().put("id", c.getString("id")).put("title", c.getString("title"))
                    .put("productsCount", JSONObject().put("count", c.getInt("products")))
        }
        return JSONObject.NULL
    }

    private fun saveCustomer(input: JSONObject): JSONObject {
        val phone = input.optString("phone")
        if (phone.isNotEmpty() && !phone.matches(Regex("^\\+\\d{8,15}$")))
            return JSONObject().put("customer", JSONObject.NULL).put("userErrors", userErrors("Phone is invalid"))
        val email = input.getString("email")
        val c = customers.getOrPut(email) { JSONObject().put("id", "gid://shopify/Customer/${2000 + customers.size}").put("tags", JSONArray()) }
        input.keys().forEach { c.put(it, input.get(it)) }
        return JSONObject().put("customer", JSONObject().put("id", c.getString("id"))).put("userErrors", JSONArray())
    }

    private fun tagAndSubscribe(v: JSONObject): JSONObject {
        val c = customers.values.firstOrNull { it.getString("id") == v.getString("id") }
            ?: return JSONObject().put("tagsAdd", JSONObject().put("userErrors", userErrors("Customer not found")))
        val tags = v.getJSONArray("tags")
        // Adds every given tag even when the customer already has it, so repeated tags pile up,
        // unlike Shopify's tagsAdd, which keeps each tag once.
        for (i in 0 until tags.length()) c.getJSONArray("tags").put(tags.getString(i))
        c.put("emailMarketingConsent", v.getJSONObject("consent").getJSONObject("emailMarketingConsent"))
        return JSONObject().put("tagsAdd", JSONObject().put("userErrors", JSONArray()))
            .put("customerEmailMarketingConsentUpdate", JSONObject().put("userErrors", JSONArray()))
    }

    companion object {
        const val CLIENT_ID = "kiosk-app"
        const val CLIENT_SECRET = "shpss_stand_in_secret"
    }
}
