/*
 * Checks user-typed phone numbers and rewrites them into local, international and masked forms.
 * parse gives the local form that intl and mask expect.
 */
package com.quaroren.kiosk.server

/** Sri Lankan mobile-number handling. */
object Phone {
    const val ERROR = "Enter a mobile number, e.g. 0771234567"

    /** Normalise to the local form 07XXXXXXXX, or null if it isn't a valid Sri Lankan mobile. */
    fun parse(input: String?): String? {
        // For example, "+94 77-123 4567" becomes "94771234567", then "0771234567".
        var s = (input ?: "").replace(Regex("[\\s\\-()]"), "")
        if (s.startsWith("+")) s = s.substring(1)
        if (s.matches(Regex("^94\\d{9}$"))) s = "0" + s.substring(2)
        // A bare nine-digit number starting with 7 gains its leading 0.
        if (s.matches(Regex("^7\\d{8}$"))) s = "0$s"
        return if (s.matches(Regex("^07\\d{8}$"))) s else null
    }

    /** International form, 94XXXXXXXXX. */
    fun intl(p: String): String =
        "94" + p.replace(Regex("\\D"), "").removePrefix("94").removePrefix("0")

    /** Safe-to-display form such as 077 ••• 2222. */
    fun mask(p: String): String = p.take(3) + " ••• " + p.takeLast(4)
}
