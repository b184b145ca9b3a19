package ru.wellerex.app.geo

/** A geofenceable merchant at chain/category level. */
data class Merchant(
    val id: String,
    val chainId: String,
    val chainName: String,
    val categoryId: String,
    val categoryName: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Float,
)
