/*
 * Keeps the app running as a foreground service with an ongoing notification that opens
 * MainActivity. The notification shows the first admin address reported by the application's
 * server, or "not connected". Each start command rebuilds the notification, so the address shown
 * is the one current when the service was last started.
 */
package com.quaroren.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Foreground service that shows the admin panel address while the kiosk server runs. */
class ServerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Kiosk server", NotificationManager.IMPORTANCE_MIN))
        val launch = Intent(this, MainActivity::class.java)
        val pi = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_slideshow)
            .setContentTitle("Quaroren Kiosk is running")
            .setContentText("Admin panel: " + ((application as KioskApp).server.adminUrls().firstOrNull() ?: "not connected"))
            .setContentIntent(pi).setOngoing(true).build()
        // From API 34 a foreground service must pass its type, so the special-use type is given
        // there; older releases use the untyped overload.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, n)
        }
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "server"
        fun start(ctx: Context) {
            // Any exception from starting the service is discarded, so the caller gets no signal
            // that it failed.
            try {
                ctx.startForegroundService(Intent(ctx, ServerService::class.java))
            } catch (_: Exception) {
            }
        }
    }
}
