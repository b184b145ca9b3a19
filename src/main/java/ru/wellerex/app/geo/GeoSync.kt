/*
 * Sets up and controls background geo work through three WorkManager unique-work names: a daily
 * GeoWorker run, a 15-minute FallbackWorker run and a one-off sync. schedule registers both
 * periodic jobs with UPDATE, so calling it again changes the existing jobs instead of adding
 * copies, and then starts a full sync at once. setPrimary and disable do their settings writes on
 * an IO coroutine before their later steps, and disable cancels all three names.
 */
package ru.wellerex.app.geo

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GeoSync {
	fun schedule(context: Context) {
		val daily = PeriodicWorkRequestBuilder<GeoWorker>(24, TimeUnit.HOURS).build()
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(
			"wellerex-geo-daily",
			ExistingPeriodicWorkPolicy.UPDATE,
			daily,
		)
		// Fifteen minutes is the shortest period WorkManager allows for periodic work.
		val fallback = PeriodicWorkRequestBuilder<FallbackWorker>(15, TimeUnit.MINUTES).build()
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(
			"wellerex-geo-fallback",
			ExistingPeriodicWorkPolicy.UPDATE,
			fallback,
		)
		request(context, cardsOnly = false)
	}

	@JvmStatic
	fun request(context: Context, cardsOnly: Boolean) {
		val data = Data.Builder()
			.putBoolean("cardsOnly", cardsOnly)
			.build()
		val job = OneTimeWorkRequestBuilder<GeoWorker>().setInputData(data).build()
		// REPLACE cancels any pending or running sync, so only the latest cardsOnly flag runs; a
		// cardsOnly request sent right after schedule replaces its full sync.
		WorkManager.getInstance(context).enqueueUniqueWork(
			"wellerex-geo-sync",
			ExistingWorkPolicy.REPLACE,
			job,
		)
	}

	@JvmStatic
	fun setPrimary(context: Context, categoryId: String, cardId: String) {
		CoroutineScope(Dispatchers.IO).launch {
			GeoSettings.setPrimary(context, categoryId, cardId)
			// Runs in the same coroutine after the setting is saved, so the worker starts only
			// once the new primary card is stored.
			request(context, cardsOnly = true)
		}
	}

	@JvmStatic
	fun disable(context: Context) {
		CoroutineScope(Dispatchers.IO).launch {
			GeoSettings.setEnabled(context, false)
			PlayGeofenceManager().clear(context)
			WorkManager.getInstance(context).cancelUniqueWork("wellerex-geo-daily")
			WorkManager.getInstance(context).cancelUniqueWork("wellerex-geo-fallback")
			WorkManager.getInstance(context).cancelUniqueWork("wellerex-geo-sync")
			MerchantRepository(context).clear()
		}
	}

	@JvmStatic
	fun statusJson(context: Context): String = """{"type":"geo","enabled":${GeoSettings.enabledNow(context)}}"""
}
