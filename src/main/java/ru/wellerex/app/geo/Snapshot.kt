package ru.wellerex.app.geo

/**
 * updatedAt is epoch milliseconds; card snapshots store 0.0 coordinates.
 */
data class Snapshot(val kind: String, val json: String, val updatedAt: Long, val lat: Double, val lon: Double)
