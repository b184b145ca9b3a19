/*
 * Pairs a category with a card and percent, and as a data class compares by all three values.
 */
package ru.wellerex.app.nativeui

data class PayLine(val category: String, val card: String, val percent: Double)
