/*
 * Reads and writes recent_searches rows keyed by the query text. The list query hides rows flagged
 * deleted. allIncludingDeleted and byQuery also return those tombstones.
 */
package com.prilalio.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecentSearchDao {
    /**
     * Returns the newest rows by at first, up to 12 unless a limit is given.
     */
    @Query("SELECT * FROM recent_searches WHERE deleted = 0 ORDER BY at DESC LIMIT :limit")
    suspend fun recent(limit: Int = 12): List<RecentSearchEntity>

    @Query("SELECT * FROM recent_searches")
    suspend fun allIncludingDeleted(): List<RecentSearchEntity>

    @Query("SELECT * FROM recent_searches WHERE `query` = :query LIMIT 1")
    suspend fun byQuery(query: String): RecentSearchEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: RecentSearchEntity)

    /**
     * Keeps the row as a tombstone with a fresh updatedAt, whereas deleteByQuery removes it
     * entirely.
     */
    @Query("UPDATE recent_searches SET deleted = 1, updatedAt = :ts WHERE `query` = :query")
    suspend fun softDeleteByQuery(query: String, ts: Long)

    @Query("DELETE FROM recent_searches WHERE `query` = :query")
    suspend fun deleteByQuery(query: String)

    @Query("DELETE FROM recent_searches")
    suspend fun clear()
}
