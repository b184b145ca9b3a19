package ru.wellerex.app.geo

/** Карта пользователя с её условиями. */
data class CardOffer(
    val id: String,
    val name: String,
    val conditions: List<CardCondition>,
    val primaryCategoryIds: Set<String> = emptySet(),
)
