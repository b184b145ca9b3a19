package ru.wellerex.app.geo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Фоновый fallback без Google Play Services: берёт последнюю известную
 * network-локацию и проверяет попадание в радиусы кэшированных мерчантов.
 */
class FallbackWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (!GeoSettings.enabled(applicationContext)) return Result.success()
        if (playServices(applicationContext)) return Result.success() // при наличии Play Services fallback не нужен
        // Without a last known fix nothing can be checked; success keeps WorkManager from
        // retrying.
        val fix = lastNetworkLocation(applicationContext) ?: return Result.success()
        val merchants = MerchantRepository(applicationContext).cached()
        val recs = RecommendationRepository(applicationContext).cached()
        // A merchant matches when the distance is within its own radius, boundary included; each
        // match gets the same cached recommendations.
        merchants.filter {
            haversineMeters(fix.first, fix.second, it.lat, it.lon) <= it.radiusM
        }.forEach { GeoNotifier.maybeShow(applicationContext, it, recs) }
        return Result.success()
    }
}
