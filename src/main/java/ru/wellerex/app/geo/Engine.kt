/*
 * Gives the great-circle distance in meters between two coordinates, and decides whether a card
 * condition's category applies to a merchant. A condition matches, ignoring case, the merchant's
 * category id, its category name, or the built-in readable name for that id.
 */
package ru.wellerex.app.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Читабельные имена оффлайн-категорий. */
private val categoryNames = mapOf(
    "supermarket" to "Супермаркеты",
    "gas" to "АЗС",
    "cafe" to "Рестораны и кафе",
    "pharmacy" to "Аптеки",
    "taxi" to "Такси",
)

fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in meters, so the result is in meters.
    val r = 6_371_000.0
    val p1 = Math.toRadians(lat1)
    val p2 = Math.toRadians(lat2)
    // Here a is the haversine term. For example, points 0.001° apart in latitude at the same
    // longitude come out at about 111 m.
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(p1) * cos(p2) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

/** Условие карты относится к категории мерчанта — по id или по имени. */
fun categoryMatches(conditionCategory: String, merchant: Merchant): Boolean =
    conditionCategory.equals(merchant.categoryId, ignoreCase = true) ||
        conditionCategory.equals(merchant.categoryName, ignoreCase = true) ||
        categoryNames[merchant.categoryId]?.equals(conditionCategory, ignoreCase = true) == true
