/*
 * Handles geofence broadcasts by checking the location setting and the event's error state,
 * collecting the triggered request ids, and doing the rest in an IO coroutine. An exit from the
 * anchor fence asks GeoSync to rebuild the fences. An enter looks up each other id in the cached
 * merchant list and passes each match, with the cached recommendations, to GeoNotifier.
 */
package ru.wellerex.app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the geofence transition intents. ENTER → maybe-notify about that
 * merchant; EXIT of the anchor geofence (wellerex-anchor) → re-anchor the fence
 * set around the new location.
 *
 * Does nothing unless [GeoSettings.enabledNow] allows location work.
 */
class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!GeoSettings.enabledNow(context)) return
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            Log.e("WellerexGeo", "Ошибка геозоны ${event.errorCode}")
            return
        }
        // A null triggering list counts as empty, so the next line returns before any async work
        // starts.
        val triggered = event.triggeringGeofences?.map { it.requestId } ?: emptyList()
        if (triggered.isEmpty()) return

        // goAsync keeps the broadcast alive after onReceive returns, so finish is called in the
        // finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Anchor geofence exited → re-anchor around the new location.
                if (triggered.contains("wellerex-anchor") &&
                    event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT
                ) {
                    GeoSync.request(context, false)
                }
                if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    val recommendations = RecommendationRepository(context).cached()
                    // When no "merchants" snapshot is stored, cached() reads the bundled asset
                    // instead.
                    val merchants = MerchantRepository(context).cached()
                    // Ids with no matching merchant are skipped.
                    triggered
                        .filter { it != "wellerex-anchor" }
                        .forEach { id ->
                            merchants.firstOrNull { it.id == id }?.let {
                                GeoNotifier.maybeShow(context, it, recommendations)
                            }
                        }
                }
            } finally {
                pending.finish()
            }
        }
    }
}
