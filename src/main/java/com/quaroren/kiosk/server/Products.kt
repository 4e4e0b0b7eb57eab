/*
 * Builds a product spec sheet from a store link. specSheet normalizes the link, takes the product
 * handle from its path, checks that the host resolves only to public addresses, and then fetches
 * the product's JSON. Specs come first from the product page's specification blocks and fall back
 * to tables or lists in the JSON description. The featured image is downloaded into mediaDir, with
 * every redirect hop vetted. The result is a JSON object that includes an inline SVG QR code of
 * the product URL, and any failure shown to the user is thrown as ImportError.
 */
package com.quaroren.kiosk.server

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.util.UUID

/** Pull-a-spec-sheet: import a product from any Shopify store's public JSON. */
class Products(private val mediaDir: File) {

    /**
     * Pairs a status code (400, 404 or 429 here) with a message meant for the user.
     */
    class ImportError(val status: Int, message: String) : Exception(message)

    fun specSheet(link: String): JSONObject {
        val l = link.trim()
        val url = runCatching { URL(if (l.startsWith("http")) l else "https://$l") }.getOrNull()
            ?: throw ImportError(400, "Paste a product link, e.g. https://yourstore.com/products/...")
        /**
         * The handle is the path segment after /products/, ending at /, ? or #. For
         * "/collections/a/products/red-chair/" it is "red-chair".
         */
        val m = Regex("/products/([^/?#]+)").find(url.path)
            ?: throw ImportError(400, "That link isn't a product page (it needs /products/ in it)")
        val handle = m.groupValues[1]
        /**
         * This check runs before any request, so nothing is fetched from a host that fails it.
         */
        if (!isPublicHost(url.host)) throw ImportError(400, "That link doesn't point to a public store")
        /**
         * Only the scheme and host are kept, so any port in the link is dropped.
         */
        val base = "${url.protocol}://${url.host}"

        val (pc, pt) = get("$base/products/$handle.js")
        /**
         * A rate limit is passed on as 429, and every other non-2xx status is reported as not
         * found.
         */
        if (pc == 429) throw ImportError(429, "${url.host} is busy. Try again in a minute.")
        if (pc !in 200..299) {
            throw ImportError(404, "Product not found on ${url.host} (is it a Shopify store?)")
        }
        /**
         * A 2xx body that is not valid JSON is also reported as not found.
         */
        val p = runCatching { JSONObject(pt) }.getOrElse {
            throw ImportError(404, "Product not found on ${url.host} (is it a Shopify store?)")
        }

        /**
         * Uses the handle from the JSON when it has one, and otherwise the handle from the link.
         */
        val productUrl = "$base/products/${p.optString("handle", handle)}"
        /**
         * Any failure fetching the page gives an empty array. Page specs win only when there are
         * at least three of them; otherwise the description HTML is parsed.
         */
        val specs = runCatching {
            val (hc, html) = get(productUrl)
            if (hc in 200..299) specsFromProductPage(html) else JSONArray()
        }.getOrDefault(JSONArray())
            .let { if (it.length() >= 3) it else htmlToSpecs(p.optString("description")) }

        var image = p.optString("featured_image").takeIf { it.isNotBlank() }
            ?.let { if (it.startsWith("//")) "https:$it" else it }
        /**
         * If the download fails, the remote image URL is kept in place of a local /media path.
         */
        image = image?.let { runCatching { download(it) }.getOrNull() ?: it }

        return JSONObject()
            .put("title", p.optString("title"))
            .put("vendor", p.optString("vendor"))
            .put("price", (p.optLong("price")) / 100.0)
            .put("compareAt", if (p.isNull("compare_at_price")) JSONObject.NULL else p.optLong("compare_at_price") / 100.0)
            .put("image", image ?: JSONObject.NULL)
            .put("specs", specs)
            .put("url", productUrl)
            .put("qr", qrSvg(productUrl))
    }

    private fun get(url: String): Pair<Int, String> = Sms.http(
        "GET", url,
        mapOf("User-Agent" to "QuarorenKiosk/1.0", "Accept" to "application/json,text/html"),
        null,
    )

    /**
     * Returns false if the host does not resolve or resolves to nothing. One disallowed address
     * among several is enough to reject the host.
     */
    private fun isPublicHost(host: String): Boolean {
        val addrs = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return false
        return addrs.isNotEmpty() && addrs.none { a ->
            a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress ||
                a.isMulticastAddress || (a is Inet6Address && (a.address[0].toInt() and 0xfe) == 0xfc)
        }
    }

    /**
     * Redirects are not followed automatically, so download can run each Location through this
     * scheme and host check.
     */
    private fun openImage(u: URL): HttpURLConnection {
        if ((u.protocol != "http" && u.protocol != "https") || !isPublicHost(u.host)) {
            throw Exception("image host not allowed")
        }
        return (u.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
        }
    }

    private fun download(url: String): String {
        var target = URL(url)
        var conn = openImage(target)
        var hops = 0
        // Follows at most five redirects, resolving each Location against the current URL. A sixth
        // 3xx, or a 3xx with no Location, ends at the status check below and throws.
        while (conn.responseCode in 300..399 && hops++ < 5) {
            val loc = conn.getHeaderField("Location") ?: break
            conn.disconnect()
            target = URL(target, loc)
            conn = openImage(target)
        }
        if (conn.responseCode !in 200..299) { conn.disconnect(); throw Exception("image HTTP ${conn.responseCode}") }
        // The extension comes from Content-Type, and any type other than png or webp is saved as
        // .jpg.
        val ext = when {
            conn.contentType?.contains("png") == true -> ".png"
            conn.contentType?.contains("webp") == true -> ".webp"
            else -> ".jpg"
        }
        // A random name keeps concurrent imports from overwriting each other's files.
        val name = UUID.randomUUID().toString() + ext
        conn.inputStream.use { input ->
            FileOutputStream(File(mediaDir, name)).use { out -> input.copyTo(out) }
        }
        return "/media/$name"
    }

    companion object {
        /**
         * Decodes only these five entities; all others are left as they are.
         */
        private fun decode(s: String) = s
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&times;", "×")

        /**
         * Replaces tags with spaces before collapsing whitespace, so text in adjacent cells does
         * not run together.
         */
        private fun text(s: String) = decode(s.replace(Regex("<[^>]+>"), " ")).replace(Regex("\\s+"), " ").trim()

        /**
         * Tries table rows whose first two cells are non-empty, keeping up to 12. Failing that it
         * uses list items, and failing those it uses lines split at br, </p> or newline that are
         * longer than two characters.
         */
        fun htmlToSpecs(html: String): JSONArray {
            val rows = Regex("""<tr[^>]*>([\s\S]*?)</tr>""", RegexOption.IGNORE_CASE).findAll(html)
                .map { m -> Regex("""<t[dh][^>]*>([\s\S]*?)</t[dh]>""", RegexOption.IGNORE_CASE)
                    .findAll(m.groupValues[1]).map { text(it.groupValues[1]) }.toList() }
                .filter { it.size >= 2 && it[0].isNotEmpty() && it[1].isNotEmpty() }
                .toList()
            if (rows.isNotEmpty())
                return JSONArray().apply { rows.take(12).forEach { put(JSONObject().put("k", it[0]).put("v", it[1])) } }

            val lis = Regex("""<li[^>]*>([\s\S]*?)</li>""", RegexOption.IGNORE_CASE).findAll(html)
                .map { text(it.groupValues[1]) }.filter { it.isNotEmpty() }.toList()
            val items = lis.ifEmpty {
                html.split(Regex("""<br\s*/?>|</p>|\n""", RegexOption.IGNORE_CASE))
                    .map { text(it) }.filter { it.length > 2 }
            }
            return JSONArray().apply {
                items.take(12).forEach { item ->
                    val i = item.indexOf(':')
                    // "Weight: 4 kg" gives k "Weight" and v "4 kg". A colon at index 0 or at 40 or
                    // later keeps the whole line as v with an empty k.
                    if (i in 1..39) put(JSONObject().put("k", item.substring(0, i).trim()).put("v", item.substring(i + 1).trim()))
                    else put(JSONObject().put("k", "").put("v", item))
                }
            }
        }

        private fun cleanSpecLines(s: String): List<String> {
            // Turns block ends into newlines before tags are stripped, so each line survives as
            // its own entry.
            val c = s.replace(Regex("""<br\s*/?>|</p>|</li>""", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("<[^>]+>"), " ")
            return decode(c).replace("▪️", "").replace("▪", "").replace("•", "").replace("–", "")
                .split("\n").map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }
        }

        // Pulls key/value rows from the specification blocks of the product page itself.
        fun specsFromProductPage(html: String): JSONArray {
            // Matches a label paragraph followed directly by a specifications content div closed
            // by </div></span>, so it depends on that exact markup.
            val re = Regex(
                """<p class="rte w-1/3[^"]*"[^>]*>([\s\S]*?)</p>\s*<div class="[^"]*product-details__specifications__content[^"]*"[^>]*>([\s\S]*?)</div>\s*</span>"""
            )
            val seen = HashSet<String>()
            val out = JSONArray()
            for (m in re.findAll(html)) {
                val k = cleanSpecLines(m.groupValues[1]).joinToString(" ")
                var v = cleanSpecLines(m.groupValues[2]).joinToString(" · ")
                // A repeated label is skipped, keeping only its first value.
                if (k.isEmpty() || v.isEmpty() || !seen.add(k)) continue
                // Values over 110 characters are cut to 107, the trailing partial word is dropped,
                // and an ellipsis is added. At most 10 rows are returned.
                if (v.length > 110) v = v.take(107).replace(Regex("\\s+\\S*$"), "") + "…"
                out.put(JSONObject().put("k", k).put("v", v))
                if (out.length() == 10) break
            }
            return out
        }

        /** Render a QR code as a standalone SVG string. */
        fun qrSvg(text: String): String {
            // Requested size 0×0 yields the code's natural module grid, with a quiet zone of one
            // module.
            val m: BitMatrix = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1),
            )
            val path = StringBuilder()
            for (y in 0 until m.height) for (x in 0 until m.width)
                // Each dark module becomes a 1×1 square subpath. The viewBox is measured in
                // modules, so the SVG scales freely.
                if (m[x, y]) path.append("M$x ${y}h1v1h-1z")
            return """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 ${m.width} ${m.height}" shape-rendering="crispEdges"><rect width="100%" height="100%" fill="#fff"/><path d="$path" fill="#000"/></svg>"""
        }
    }
}
