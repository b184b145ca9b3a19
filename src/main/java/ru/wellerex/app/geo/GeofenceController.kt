/*
 * Contract for geofence backends: register geofences for merchants around a position, or clear
 * them.
 */
package ru.wellerex.app.geo

import android.content.Context

interface GeofenceController {
	fun register(context: Context, points: List<Merchant>, lat: Double, lon: Double)

	fun clear(context: Context)
}
