/*
 * Helper functions for the geofence path. One checks whether Google Play services reports SUCCESS,
 * one builds the broadcast PendingIntent that sends geofence events to GeofenceReceiver, and one
 * reads the last known location.
 */
package ru.wellerex.app.geo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

fun playServices(context: Context): Boolean = GoogleApiAvailability
	.getInstance()
	.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

fun geofenceIntent(context: Context): PendingIntent {
	val intent = Intent(context, GeofenceReceiver::class.java)
	val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
	// The fixed request code and FLAG_UPDATE_CURRENT make every call return the same
	// PendingIntent, updated in place.
	return PendingIntent.getBroadcast(context, 41, intent, flags)
}

fun lastNetworkLocation(context: Context): Pair<Double, Double>? {
	val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	val loc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
			?: manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
	} else {
		manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
			?: manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
	}
	// Returns null when neither provider has a cached fix, because no new location is requested.
	return loc?.let { it.latitude to it.longitude }
}
