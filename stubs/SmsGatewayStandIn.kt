/*
 * Stand-in for an operator's custom SMS gateway, for tests and the start; not part of the app: a
 * plain-HTTP endpoint on loopback that keeps each request (method, path and query, body) and
 * answers 200.
 */
package com.quaroren.kiosk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class SmsGatewayStandIn {
    data class Request(val method: String, val uri: String, val contentType: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/send"

    fun start() {
        server.createContext("/") { ex ->
            requests.add(Request(ex.requestMethod, ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""),
                ex.requestHeaders.getFirst("Content-Type"), StandIns.body(ex)))
            StandIns.reply(ex, 200, "OK ${requests.size}")
        }
        server.start()
    }
}
