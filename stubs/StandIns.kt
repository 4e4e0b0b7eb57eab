/*
 * Stand-ins for the outside servers that the kiosk talks to, for tests and the start (RunKiosk) on
 * this machine; not part of the app. stubs/hosts points the hosts that the code names at 127.0.0.1,
 * and stubs/stand-ins.p12 holds the certificate they present (the tests' trust store). One HTTPS
 * server on 127.0.0.1:443 answers by Host: the licence server (always refuses), the Hutch SMS API
 * and a Shopify store's Admin API. Beside it run a plain-HTTP custom SMS gateway and a GreenMail
 * SMTP server on loopback.
 */
package com.quaroren.kiosk.stubs

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandIns {
    const val SHOP = "quaroren-demo.myshopify.com"
    const val SMTP_PORT = 3025
    const val SMTP_USER = "kiosk@quaroren.test"
    const val SMTP_PASSWORD = "mail-pass"

    val hutch = HutchStandIn()
    val shopify = ShopifyStandIn(SHOP)
    val gateway = SmsGatewayStandIn()
    val smtp = GreenMail(ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).apply {
        setUser(SMTP_USER, SMTP_USER, SMTP_PASSWORD)
        userManager.isAuthRequired = true
    }

    private var started = false

    /** Starts every stand-in once; later calls only clear what they keep. */
    @Synchronized
    fun start() {
        if (started) return reset()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream("stubs/stand-ins.p12").use { load(it, "stand-ins".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "stand-ins".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { ex ->
                try {
                    when (ex.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                        "licensing.example" -> reply(ex, 403, JSONObject().put("error", "This licence key isn't valid."))
                        "bsms.hutch.lk" -> hutch.handle(ex)
                        SHOP -> shopify.handle(ex)
                        else -> reply(ex, 404, JSONObject().put("error", "unknown host"))
                    }
                } catch (e: Exception) {
                    reply(ex, 500, JSONObject().put("error", e.toString()))
                }
            }
            start()
        }
        gateway.start()
        smtp.start()
        started = true
    }

    fun reset() {
        hutch.reset(); shopify.reset(); gateway.requests.clear(); smtp.purgeEmailFromAllMailboxes()
    }

    /** What to enter in the admin panel to use the stand-ins. */
    fun accounts() = """
        SMS (Hutch): provider hutch, username ${HutchStandIn.USER}, password ${HutchStandIn.PASSWORD}, any mask and campaign
        SMS (custom): provider custom, web address ${gateway.url}?to={to}&text={message}
        Email: SMTP host 127.0.0.1, port $SMTP_PORT, security none, user $SMTP_USER, password $SMTP_PASSWORD
        Shopify: domain $SHOP, client id ${ShopifyStandIn.CLIENT_ID}, client secret ${ShopifyStandIn.CLIENT_SECRET}
        Licence: the licence server stand-in refuses every key
    """.trimIndent()

    fun body(ex: HttpExchange) = ex.requestBody.use { String(it.readBytes()) }

    fun reply(ex: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is JSONObject) "application/json" else "text/plain")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
