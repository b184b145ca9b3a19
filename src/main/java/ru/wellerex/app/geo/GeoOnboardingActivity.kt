/*
 * Runs the opt-in for checkout hints as a chain of permission requests: fine location, then
 * notifications on API 33 and above, then background location on API 29 and above. Each step is
 * skipped when its permission is already granted. Reaching the end enables the feature, creates
 * the notification channel and schedules GeoSync. Refusing fine or background location disables
 * the feature and stores a deadline, and until that deadline onEnable only shows a toast. The
 * notification result is ignored, so a refusal there still moves on to background location.
 */
package ru.wellerex.app.geo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.wellerex.app.R

/**
 * Онбординг геоподсказок. «Включить» запускает цепочку запросов разрешений, «Позже» закрывает
 * экран. После отказа повторный запрос возможен не раньше чем через 14 дней.
 */
class GeoOnboardingActivity : ComponentActivity() {

    /**
     * The launchers are fields because registerForActivityResult must be called before the
     * activity is started.
     */
    private val fine = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) askNotificationsOrBackground() else rememberDenial()
    }
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { askBackground() }
    private val background = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        // Без фонового доступа к геопозиции подсказка не придёт — отмечаем отказ.
        if (granted) finishEnable() else rememberDenial()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geo_onboarding)
        findViewById<TextView>(R.id.geoLater).setOnClickListener { finish() }
        findViewById<TextView>(R.id.geoEnable).setOnClickListener { onEnable() }
    }

    private fun onEnable() {
        // Уважаем окно отказа: до его окончания повторно не спрашиваем.
        val until = kotlinx.coroutines.runBlocking { GeoSettings.deniedUntil(this@GeoOnboardingActivity) }
        if (until > System.currentTimeMillis()) {
            Toast.makeText(this, "Спросить снова можно через 14 дней после отказа",
                Toast.LENGTH_LONG).show(); return
        }
        // If fine location is already granted, the chain skips to the next step.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) askNotificationsOrBackground()
        else fine.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun askNotificationsOrBackground() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else askBackground()
    }

    private fun askBackground() {
        if (Build.VERSION.SDK_INT >= 29 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,
                "Разрешите геопозицию «Всегда», иначе подсказка на кассе не придёт",
                Toast.LENGTH_LONG).show()
            background.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else finishEnable()
    }

    private fun finishEnable() {
        // The scope is not tied to the activity, so these writes and the scheduling keep running
        // after finish() closes the screen.
        CoroutineScope(Dispatchers.IO).launch {
            GeoSettings.setEnabled(this@GeoOnboardingActivity, true)
            GeoNotifier.ensureChannel(this@GeoOnboardingActivity)
            GeoSync.schedule(this@GeoOnboardingActivity)
        }
        finish()
    }

    private fun rememberDenial() {
        // The flag and the deadline are written off the main thread, while the toast and finish()
        // below run at once without waiting.
        CoroutineScope(Dispatchers.IO).launch {
            GeoSettings.setEnabled(this@GeoOnboardingActivity, false)
            // Повторный запрос — не раньше чем через 14 дней.
            GeoSettings.setDeniedUntil(this@GeoOnboardingActivity,
                System.currentTimeMillis() + 1209600000L)
        }
        Toast.makeText(this, "Подсказки на кассе выключены", Toast.LENGTH_SHORT).show()
        finish()
    }
}
