package ru.wellerex.app.geo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Merchant list for the geofence manager. Online: the nearby-merchants GEO
 * endpoint (lat/lon). Offline: the bundled asset.
 * Caches the last list under the "merchants" snapshot key together with the
 * center it was fetched for.
 */
class MerchantRepository(private val context: Context) {

    private val dao get() = GeoDatabase.get(context).snapshots()

    suspend fun nearby(lat: Double, lon: Double, radius: Int = 8000): List<Merchant> {
        val live = httpGet(
            "https://app.example/api/geo/merchants?lat=$lat&lon=$lon&radius=$radius",
            null,
        )?.let { parseMerchants(it) }
        val list = live ?: run {
            // Offline: keep only bundled merchants within `radius` of the center.
            bundled().filter { haversineMeters(lat, lon, it.lat, it.lon) <= radius + it.radiusM }
        }
        // Saved for offline results too, with the center, so cached() and center() match this
        // fetch.
        dao.put(Snapshot("merchants", JSONObject()
            .put("merchants", JSONArray(list.map { it.toJson() })).toString(), System.currentTimeMillis(), lat, lon))
        return list
    }

    suspend fun cached(): List<Merchant> =
        dao.get("merchants")?.let { parseMerchants(it.json) } ?: bundled()

    /** Last anchor center the merchant set was fetched for (persisted). */
    suspend fun center(): Pair<Double, Double>? =
        dao.get("merchants")?.let { it.lat to it.lon }

    suspend fun clear() {
        dao.clearMerchants()
    }

    private fun bundled(): List<Merchant> = context.assets.open("geo-merchants.json")
        .bufferedReader().use { parseMerchants(it.readText()) }
}
