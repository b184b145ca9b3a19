/*
 * Builds a NativeSnapshot for one named screen, blocking the calling thread via runBlocking while
 * the repositories load. Cards and merchants are loaded for every screen, while purchases, report,
 * profile and banks are filled only for the screens that show them and are left empty otherwise.
 */
package ru.wellerex.app.nativeui

import android.content.Context
import kotlinx.coroutines.runBlocking
import ru.wellerex.app.geo.MerchantRepository
import ru.wellerex.app.geo.RecommendationRepository

object NativeData {
    @JvmStatic
    fun load(context: Context, screen: String): NativeSnapshot = runBlocking {
        val recommendations = RecommendationRepository(context)
        // Only these screens refresh; an empty refresh falls back to cached cards rather than
        // showing none.
        val cards = if (screen == "cards" || screen == "purchase" || screen == "pay") {
            val fresh = recommendations.refresh()
            if (fresh.isEmpty()) recommendations.cached() else fresh
        } else {
            recommendations.cached()
        }
        NativeSnapshot(
            lines = linesFrom(cards),
            merchants = MerchantRepository(context).cached(),
            cards = cards,
            purchases = if (screen == "history") purchaseLines() else emptyList(),
            report = if (screen == "history") reportText() else "",
            profile = if (screen == "profile") profileText() else "",
            banks = if (screen == "cardNew" || screen == "advisorCards") bankLines() else emptyList(),
        )
    }

    @JvmStatic
    fun hasCards(context: Context): Boolean = runBlocking {
        RecommendationRepository(context).cached().isNotEmpty()
    }
}
