/*
 * The start: starts the stand-ins of stubs/ and prints their accounts, hosts the real app in
 * Robolectric (kept out of the normal test run), starts ServerService, prints where to open the
 * kiosk page and the admin panel, and keeps the app's server on port 8080 running for
 * -Dkiosk.minutes (30 unless given).
 */
package com.quaroren.kiosk

import android.app.Notification
import android.os.Looper
import java.net.URL
import java.time.Duration
import com.quaroren.kiosk.stubs.StandIns
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunKiosk {
    @Test
    fun run() {
        try {
            StandIns.start()
            println("Stand-ins for the outside servers are running. Accounts for the admin panel:\n" + StandIns.accounts())
        } catch (e: Exception) {
            println("Stand-ins not started (port 443 needs root): $e")
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = RuntimeEnvironment.getApplication() as KioskApp
        val service = Robolectric.buildService(ServerService::class.java).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification.extras
        println("Notification: ${note.getCharSequence(Notification.EXTRA_TITLE)} · ${note.getCharSequence(Notification.EXTRA_TEXT)}")
        println("Kiosk page:   http://127.0.0.1:${KioskApp.PORT}/kiosk/")
        println("Admin panel:  http://127.0.0.1:${KioskApp.PORT}/admin/  " + app.server.adminUrls().joinToString("  "))
        val kiosk = JSONObject(URL("http://127.0.0.1:${KioskApp.PORT}/api/kiosk").readText())
        println("Setup code:   ${kiosk.opt("setupCode")}")

        val minutes = System.getProperty("kiosk.minutes")?.toLongOrNull() ?: 30
        println("Serving for $minutes minutes; stop with Ctrl+C.")
        val end = System.currentTimeMillis() + minutes * 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(500)
        }
        app.server.stop()
    }
}
