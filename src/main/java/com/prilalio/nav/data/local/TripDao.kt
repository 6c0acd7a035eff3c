/*
 * Room queries for the trips table; insert returns the new row id, which byId and update then use
 * to find that trip again.
 */
package com.prilalio.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TripDao {
    @Insert
    suspend fun insert(trip: TripEntity): Long

    @Update
    suspend fun update(trip: TripEntity)

    /**
     * Newest first by startedAt, so limit 5 returns the five latest trips.
     */
    @Query("SELECT * FROM trips ORDER BY startedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<TripEntity>

    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun byId(id: Long): TripEntity?

    @Query("SELECT COUNT(*) FROM trips")
    suspend fun count(): Int

    @Query("DELETE FROM trips")
    suspend fun clear()
}
