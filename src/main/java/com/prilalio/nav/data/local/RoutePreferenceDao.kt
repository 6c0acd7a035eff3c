/*
 * Stores one route preference row per origin-destination fingerprint. Because upsert replaces the
 * whole row, callers must read it via byOd and carry the counts over before writing.
 */
package com.prilalio.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RoutePreferenceDao {
    /**
     * Returns null for a fingerprint never recorded.
     */
    @Query("SELECT * FROM route_preferences WHERE odFingerprint = :od")
    suspend fun byOd(od: String): RoutePreferenceEntity?

    @Query("SELECT * FROM route_preferences")
    suspend fun all(): List<RoutePreferenceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(pref: RoutePreferenceEntity)

    @Query("DELETE FROM route_preferences")
    suspend fun clear()
}
