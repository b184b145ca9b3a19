/*
 * On device boot, asks GeoSync to re-register geofences, but only when GeoSettings.enabledNow
 * reports the feature enabled.
 */
package ru.wellerex.app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** Перерегистрирует геозоны после загрузки устройства. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!GeoSettings.enabledNow(context)) return
        Log.i("WellerexGeo", "Перерегистрация геозон после загрузки")
        // Registration work is delegated to GeoSync, and this receiver keeps no state.
        GeoSync.request(context, false)
    }
}
