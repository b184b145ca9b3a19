package ru.wellerex.app.nativeui

import android.content.Context
import kotlinx.coroutines.runBlocking
import ru.wellerex.app.geo.MerchantRepository
import ru.wellerex.app.geo.RecommendationRepository

object NativeData {
    @JvmStatic
    fun load(context: Context, screen: String): NativeSnapshot = runBlocking {
        val recommendations = RecommendationRepository(context)
        // Only these three screens refresh recommendations. An empty refresh result falls back to
        // the cached list.
        val cards = if (screen == "cards" || screen == "purchase" || screen == "pay") {
            val fresh = recommendations.refresh()
            if (fresh.isEmpty()) recommendations.cached() else fresh
        } else {
            recommendations.cached()
        }
        NativeSnapshot(
            cards = linesFrom(cards),
            places = MerchantRepository(context).cached(),
            recommendations = cards,
            purchases = if (screen == "history") purchaseLines() else emptyList(),
            analyticsText = if (screen == "history") reportText() else "",
            shopAccessText = if (screen == "profile") profileText() else "",
            bankOptions = if (screen == "cardNew" || screen == "advisorCards") bankLines() else emptyList(),
        )
    }

    @JvmStatic
    fun hasCards(context: Context): Boolean = runBlocking {
        // Checks the cache only and never triggers a refresh.
        RecommendationRepository(context).cached().isNotEmpty()
    }
}
