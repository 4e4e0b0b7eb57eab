/*
 * Creates the embedded KioskServer on the fixed PORT when the process starts, and exposes it
 * through the server property for the activity to read.
 */
package com.quaroren.kiosk

import android.app.Application
import com.quaroren.kiosk.server.KioskServer

class KioskApp : Application() {

    lateinit var server: KioskServer
        private set

    override fun onCreate() {
        super.onCreate()
        // Start the embedded web server.
        server = KioskServer(this, PORT)
        server.startSafely()
    }

    companion object {
        const val PORT = 8080
    }
}
