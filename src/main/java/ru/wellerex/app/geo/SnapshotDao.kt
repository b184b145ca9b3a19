/*
 * Room queries on snapshots: read a row by kind, and insert or overwrite a row by kind. There is
 * also one query that deletes only the merchants row.
 */
package ru.wellerex.app.geo

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SnapshotDao {
    @Query("DELETE FROM snapshots WHERE kind = 'merchants'")
    suspend fun clearMerchants()

    @Query("SELECT * FROM snapshots WHERE kind = :kind")
    suspend fun get(kind: String): Snapshot?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: Snapshot)
}
