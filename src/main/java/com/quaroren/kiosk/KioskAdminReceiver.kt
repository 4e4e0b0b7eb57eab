package com.quaroren.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * Empty device-admin component; the device-owner kiosk policies are applied
 * through it.
 */
class KioskAdminReceiver : DeviceAdminReceiver()
