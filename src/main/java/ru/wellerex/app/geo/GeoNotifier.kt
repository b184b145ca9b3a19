/*
 * Posts a silent checkout hint for a merchant. maybeShow asks RecommendationEngine for a
 * recommendation, checks FrequencyRules against the shows stored in GeoSettings, records the new
 * show, and only then calls show. show makes sure the channel exists and builds a notification
 * whose tap opens MainActivity with a view intent carrying the merchant's category and id. The
 * hash of the merchant id is both the PendingIntent request code and the notification id, so a
 * newer hint for the same merchant replaces the older one.
 */
package ru.wellerex.app.geo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import java.util.Locale

import ru.wellerex.app.MainActivity

/**
 * Уведомление-подсказка на кассе. Частотные правила и [Recommendation] считаются локально.
 * Только лаконичная строка: «Чейн: выгоднее Карта — 5% на …».
 */
object GeoNotifier {

    private const val CHANNEL = "geo_checkout"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // No sound and no vibration make every post on this channel quiet, and creating a channel
        // whose id already exists leaves the user's settings alone, so show can call this before
        // each post.
        val ch = NotificationChannel(CHANNEL, "Подсказки на кассе",
            NotificationManager.IMPORTANCE_DEFAULT)
        ch.setSound(null, null); ch.enableVibration(false)
        nm.createNotificationChannel(ch)
    }

    /** Пытается показать подсказку для [merchant] с учётом частотных правил. */
    suspend fun maybeShow(context: Context, merchant: Merchant, cards: List<CardOffer>) {
        val rec = RecommendationEngine.recommend(merchant, cards) ?: return
        val now = System.currentTimeMillis()
        val recent = GeoSettings.shows(context)
        if (!FrequencyRules.allow(now, merchant.id, recent)) return
        // The show is saved before posting, so the next frequency check already counts it.
        GeoSettings.addShow(context, ShowMark(merchant.id, now))
        show(context, merchant, rec)
    }

    fun show(context: Context, merchant: Merchant, rec: Recommendation) {
        ensureChannel(context)
        // Whole percentages lose their decimals and the rest keep one, with Locale.US giving a dot
        // as separator: 5.0 becomes "5" and 2.5 becomes "2.5".
        val pct = if (rec.percent % 1.0 == 0.0) rec.percent.toInt().toString()
                  else String.format(Locale.US, "%.1f", rec.percent)
        val text = "${merchant.chainName}: выгоднее ${rec.cardName} — $pct% на ${rec.categoryName}"
        // Диплинк на экран оплаты с категорией и мерчантом.
        val deepLink = "https://app.example/pay?category=${Uri.encode(merchant.categoryId)}" +
                       "&merchant=${Uri.encode(merchant.id)}"
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW; data = Uri.parse(deepLink)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The same merchant gives the same request code and intent data, so FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent.
        val pi = PendingIntent.getActivity(context, merchant.id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(merchant.chainName).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true).setSilent(true).build()
        // Reusing the merchant-based id replaces any hint already shown for that merchant.
        context.getSystemService(NotificationManager::class.java)
            .notify(merchant.id.hashCode(), notif)
    }
}
