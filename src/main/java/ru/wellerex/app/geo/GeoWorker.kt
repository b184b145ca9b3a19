/*
 * Runs one geo sync pass: it stops early when geo is disabled and otherwise refreshes
 * recommendations. A full run also loads nearby merchants and registers geofences for them when
 * Play services is available. Every path returns success, so WorkManager never retries this
 * worker.
 */
package ru.wellerex.app.geo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class GeoWorker(
	context: Context,
	params: WorkerParameters,
) : CoroutineWorker(context, params) {
	override suspend fun doWork(): Result {
		if (!GeoSettings.enabled(applicationContext)) {
			return Result.success()
		}
		val cardsOnly = inputData.getBoolean("cardsOnly", false)
		// Recommendations refresh even on cardsOnly runs, because the flag only skips the location
		// and geofence steps.
		RecommendationRepository(applicationContext).refresh()
		if (cardsOnly) {
			return Result.success()
		}
		val location = currentLocation(applicationContext) ?: return Result.success()
		val merchants = MerchantRepository(applicationContext)
		val center = merchants.center()
		// Refetch nearby merchants when there is no cached center or it is more than 5 km away
		val local = if (
			center == null || haversineMeters(
				center.first,
				center.second,
				location.first,
				location.second,
			) > 5_000.0
		) {
			merchants.nearby(location.first, location.second)
		} else {
			merchants.cached()
		}
		if (playServices(applicationContext)) {
			PlayGeofenceManager().register(applicationContext, local, location.first, location.second)
		}
		return Result.success()
	}
}
