/*
 * Wraps a raw integer status so NanoHTTPD responses can use any code.
 */
package com.quaroren.kiosk.server

import fi.iki.elonen.NanoHTTPD

/** statusCode is an Int: map to a NanoHTTPD.Response.IStatus. */
class HttpStatusCode(private val code: Int) : NanoHTTPD.Response.IStatus {
  override fun getRequestStatus(): Int = code
  /**
   * For example, 404 gives "404 Client Error" and 500 gives "500 Status".
   */
  override fun getDescription(): String = "$code " + when (code) {
    200 -> "OK"; 206 -> "Partial Content"; 302 -> "Found"; in 400..499 -> "Client Error"; else -> "Status"
  }
}
