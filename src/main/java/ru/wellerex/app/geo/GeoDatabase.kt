/*
 * Room database for cached Snapshot rows, reached through the snapshots DAO and opened lazily as a
 * process-wide singleton by get.
 */
package ru.wellerex.app.geo

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Room-база оффлайн-кэша снимков. */
@Database(entities = [Snapshot::class], version = 1, exportSchema = false)
abstract class GeoDatabase : RoomDatabase() {
    abstract fun snapshots(): SnapshotDao

    companion object {
        @Volatile private var instance: GeoDatabase? = null

        fun get(context: Context): GeoDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                GeoDatabase::class.java,
                "wellerex-geo.db",
            ).build().also { instance = it }
        }
    }
}
