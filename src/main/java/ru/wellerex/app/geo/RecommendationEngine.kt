package ru.wellerex.app.geo

object RecommendationEngine {
    fun recommend(merchant: Merchant, cards: List<CardOffer>): Recommendation? {
        // A null limitLeft counts as unlimited; a zero or negative limit excludes the condition, and
        // so does a missing (NaN) percent, which would otherwise compare above every number.
        val best = cards
            .flatMap { card ->
                card.conditions
                    .filter { condition -> categoryMatches(condition.category, merchant) && (condition.limitLeft == null || condition.limitLeft > 0) && !condition.percent.isNaN() }
                    .map { card to it }
            }
            .maxByOrNull { (_, condition) -> condition.percent }
            ?: return null
        val current = cards.firstOrNull { it.primaryCategoryIds.contains(merchant.categoryId) || it.primaryCategoryIds.contains(merchant.categoryName) }
        // Returns nothing when the best card is already the card primary for this category.
        if (current?.id == best.first.id) return null
        return Recommendation(best.first.id, best.first.name, best.second.percent, merchant.categoryName)
    }
}
