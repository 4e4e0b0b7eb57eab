/*
 * Builds and sends one multipart email per call over a hand-driven SMTP conversation. Account
 * settings are read from Db each time. send checks that the required settings exist and turns any
 * exception into a Result. deliver opens the socket, wrapping it in TLS first or after STARTTLS,
 * then logs in with AUTH LOGIN and streams a text-plus-HTML message. Conn holds the current
 * socket, reader and writer, and checks each reply code.
 */
package com.quaroren.kiosk.server

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Sends email over SMTP (implicit TLS, STARTTLS, or plain) using the account
 * details stored in the settings database.
 */
class Mailer(private val db: Db) {

    /**
     * Port, security mode and sender fall back to defaults, so only host, user and password must
     * be non-blank.
     */
    fun configured(): Boolean =
        listOf("smtp_host", "smtp_user", "smtp_password").all { !db.get(it).isNullOrBlank() }

    data class Result(val ok: Boolean, val detail: String)

    fun send(to: String, subject: String, text: String, html: String): Result = try {
        if (!configured()) Result(false, "No email account is set up")
        else { deliver(to, subject, text, html); Result(true, "Sent") }
    } catch (e: Exception) {
        // Failures from deliver, including connect timeouts and rejected replies, come back as
        // detail text rather than being thrown.
        Result(false, e.message ?: e.javaClass.simpleName)
    }

    private fun deliver(to: String, subject: String, body: String, html: String) {
        val host = db.get("smtp_host")!!.trim()
        val mode = db.get("smtp_security", "ssl")!!
        // With no stored port, "ssl" uses 465 and any other mode uses 587.
        val port = db.get("smtp_port")?.toIntOrNull() ?: if (mode == "ssl") 465 else 587
        val user = db.get("smtp_user")!!.trim()
        val from = db.get("smtp_from")?.trim()?.ifEmpty { user } ?: user
        // An empty or missing sender name falls back to the store name, and then to "" so that
        // From carries only the address.
        val fromName = db.get("smtp_from_name")?.trim().orEmpty().ifEmpty { db.get("store_name") ?: "" }

        val connect = {
            val s = Socket()
            s.connect(InetSocketAddress(host, port), 15000)
            s.soTimeout = 20000
            s
        }
        var sock = connect()
        if (mode == "ssl") {
            // The plain socket is already connected, so TLS is layered over it, with autoClose so
            // that closing the TLS socket also closes it.
            sock = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(sock, host, port, true)
            try { (sock as SSLSocket).startHandshake() } catch (e: Exception) { sock.close(); throw e }
        }
        var c = Conn(sock)
        try {
            c.expect(null, 220)
            c.expect("EHLO shopfront", 250)
            if (mode == "starttls") {
                c.expect("STARTTLS", 220)
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(c.socket, host, port, true)
                (tls as SSLSocket).startHandshake()
                // After the handshake, reads and writes must use the TLS socket's streams, so the
                // reader and writer are rebuilt; an old buffered reader would still read raw
                // bytes.
                c.reset(tls)
                // Capabilities are asked for again over the encrypted channel before logging in.
                c.expect("EHLO shopfront", 250)
            }
            c.expect("AUTH LOGIN", 334); c.expect(Base64.encodeToString(user.toByteArray(), Base64.NO_WRAP), 334)
            // hide keeps the encoded password out of error text and names the step "password".
            c.expect(Base64.encodeToString(db.get("smtp_password")!!.toByteArray(), Base64.NO_WRAP), 235, hide = true)
            c.expect("MAIL FROM:<$from>", 250)
            // 251 means the server accepts and forwards the mail, so it also counts as success.
            c.expect("RCPT TO:<$to>", 250, 251)
            c.expect("DATA", 354)

            val boundary = "vx-" + UUID.randomUUID().toString().replace("-", "")
            // Base64.DEFAULT breaks lines with bare "\n", and SMTP needs CRLF line ends.
            fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.DEFAULT).replace("\n", "\r\n")
            val msg = buildString {
                append("Date: ").append(SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date())).append("\r\n")
                append("From: ").append(if (fromName.isNotEmpty()) "${word(fromName)} <$from>" else from).append("\r\n")
                append("To: <").append(to).append(">\r\n")
                append("Subject: ").append(word(subject)).append("\r\n")
                // An address without '@' takes the fixed fallback domain for the Message-ID.
                append("Message-ID: <").append(UUID.randomUUID()).append("@").append(from.substringAfter('@', "shopfront.example")).append(">\r\n")
                append("MIME-Version: 1.0\r\n")
                append("Content-Type: multipart/alternative; boundary=\"").append(boundary).append("\"\r\n\r\n")
                for ((type, content) in listOf("text/plain" to body, "text/html" to html)) {
                    append("--").append(boundary).append("\r\n")
                        .append("Content-Type: ").append(type).append("; charset=UTF-8\r\n")
                        .append("Content-Transfer-Encoding: base64\r\n\r\n")
                        .append(b64(content)).append("\r\n")
                }
                // The lone "." ends the DATA block.
                append("--").append(boundary).append("--\r\n.")
            }
            c.expect(msg, 250)
            // The message is already accepted at this point, so a failed QUIT is ignored.
            runCatching { c.send("QUIT") }
        } finally {
            runCatching { c.socket.close() }
        }
    }

    /**
     * Any control or non-ASCII character turns the header value into a UTF-8 encoded-word. For
     * example, "Café" becomes "=?UTF-8?B?...?=", while "Order 12" stays as it is.
     */
    private fun word(s: String): String =
        if (s.any { it.code < 32 || it.code >= 127 })
            "=?UTF-8?B?" + Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) + "?=" else s

    private class Conn(var socket: Socket) {
        var reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        var out: OutputStream = socket.getOutputStream()
        fun reset(s: Socket) { socket = s; reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)); out = s.getOutputStream() }
        fun send(line: String) { out.write(("$line\r\n").toByteArray()); out.flush() }
        fun expect(line: String?, vararg codes: Int, hide: Boolean = false) {
            if (line != null) send(line)
            val resp = StringBuilder()
            var r: String
            // Multiline replies are "250-..." until a final "250 ..."
            do {
                r = reader.readLine() ?: throw Exception("The email server closed the connection")
                resp.append(r).append(' ')
            } while (r.length > 3 && r[3] == '-')
            // An unparsable reply becomes code 0, which is never accepted.
            val code = r.take(3).toIntOrNull() ?: 0
            if (code !in codes) {
                // The label is the command word. For example, "RCPT TO:<a@b>" gives "RCPT", and
                // the message body gives "Date".
                val step = when { line == null -> "connect"; hide -> "password"; else -> line.substringBefore(' ').substringBefore(':').take(12) }
                throw Exception(
                    if (code == 535 || hide && code >= 500)
                        "The email server didn't accept the username or password ($code)"
                    else "Email server said ${resp.toString().trim().take(160)} (at $step)"
                )
            }
        }
    }
}
