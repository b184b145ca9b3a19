/*
 * Room row with one JSON payload per kind, the primary key.
 */
package ru.wellerex.app.geo

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "snapshots")
data class Snapshot(@PrimaryKey val kind: String, val json: String, val updatedAt: Long, val lat: Double, val lon: Double)
