/*
 * Fetches the card list over HTTP and parses it with the stored primary setting. When no body
 * comes back, it falls back to the saved "cards" snapshot. Each fetched body overwrites that
 * snapshot.
 */
package ru.wellerex.app.geo

import android.content.Context

class RecommendationRepository(private val context: Context) {
    private val dao get() = GeoDatabase.get(context).snapshots()

    suspend fun refresh(): List<CardOffer> {
        val body = httpGet("https://app.example/api/cards", cookieHeader())
        val primary = GeoSettings.primary(context)
        val cards = body?.let { parseCards(it, primary) } ?: cached()
        if (body != null) dao.put(Snapshot("cards", body, System.currentTimeMillis(), 0.0, 0.0))
        return cards
    }

    suspend fun cached(): List<CardOffer> = dao.get("cards")?.let { parseCards(it.json, GeoSettings.primary(context)) }.orEmpty()
}
