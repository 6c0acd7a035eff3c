/*
 * Appends per-trip telemetry rows and reads back the newest ones by start time. count and clear
 * act on the whole table.
 */
package com.prilalio.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TelemetryDao {
    @Query("SELECT * FROM trip_telemetry ORDER BY startedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<TripTelemetryEntity>

    /**
     * Returns the new row id. REPLACE applies only when an existing id is passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: TripTelemetryEntity): Long

    @Query("SELECT COUNT(*) FROM trip_telemetry")
    suspend fun count(): Int

    @Query("DELETE FROM trip_telemetry")
    suspend fun clear()
}
