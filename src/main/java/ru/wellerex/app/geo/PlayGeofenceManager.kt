/*
 * Registers Play services geofences around the merchants nearest a given position, plus one exit
 * fence centred on that position. register ranks merchants by haversine distance, builds the
 * fences and swaps them in through one pending intent, which clear also uses to remove them.
 */
package ru.wellerex.app.geo

import android.content.Context
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class PlayGeofenceManager : GeofenceController {
    override fun register(context: Context, points: List<Merchant>, lat: Double, lon: Double) {
        // Keeps the 90 closest merchants, so with the anchor at most 91 fences are sent; each
        // radius is clamped, e.g. 50 m becomes 80 and 1000 m becomes 400.
        val nearest = points.sortedBy { haversineMeters(lat, lon, it.lat, it.lon) }.take(90)
        val geofences = nearest.map { merchant ->
            Geofence.Builder()
                .setRequestId(merchant.id)
                .setCircularRegion(merchant.lat, merchant.lon, merchant.radiusM.coerceIn(80f, 400f))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
        } + Geofence.Builder()
            .setRequestId("wellerex-anchor")
            .setCircularRegion(lat, lon, 3000f)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build()
        // Enter fires at once for fences the device is already inside.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
        val client = LocationServices.getGeofencingClient(context)
        val intent = geofenceIntent(context)
        // Adding waits for removal to complete, success or failure, so each call replaces the
        // earlier set.
        client.removeGeofences(intent).addOnCompleteListener {
            client.addGeofences(request, intent)
                .addOnSuccessListener { Log.i("WellerexGeo", "Геозоны: ${nearest.size}") }
                .addOnFailureListener { error -> Log.e("WellerexGeo", "Геозоны не встали", error) }
        }
    }

    override fun clear(context: Context) {
        LocationServices.getGeofencingClient(context).removeGeofences(geofenceIntent(context))
    }
}
