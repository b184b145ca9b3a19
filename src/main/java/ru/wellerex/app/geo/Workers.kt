/*
 * Resolves the device position as a latitude and longitude pair. It asks the fused provider for a
 * single balanced-power fix, bridged into a coroutine. It falls back to lastNetworkLocation when
 * the playServices check fails or no fix arrives.
 */
package ru.wellerex.app.geo

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Текущее местоположение через fused-провайдер, иначе последняя сетевая точка. */
@SuppressLint("MissingPermission")
internal suspend fun currentLocation(context: Context): Pair<Double, Double>? {
    if (!playServices(context)) return lastNetworkLocation(context)

    val client = LocationServices.getFusedLocationProviderClient(context)
    // Cancelling the coroutine cancels the token so the pending request stops; a failed request
    // resumes with null instead of throwing, which sends control to the fallback.
    val fix = suspendCancellableCoroutine<Location?> { cont ->
        val cts = CancellationTokenSource()
        cont.invokeOnCancellation { cts.cancel() }
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.token)
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resume(null) }
    }
    if (fix != null) return fix.latitude to fix.longitude

    return lastNetworkLocation(context)
}

@SuppressLint("MissingPermission")
private fun passiveHint(context: Context) {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
}
