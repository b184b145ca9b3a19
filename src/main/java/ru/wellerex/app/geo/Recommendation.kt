/*
 * Carries the suggested card, its percent and the merchant's category name.
 */
package ru.wellerex.app.geo

data class Recommendation(val cardId: String, val cardName: String, val percent: Double, val categoryName: String)
