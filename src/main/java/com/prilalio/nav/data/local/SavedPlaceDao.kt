/*
 * Accesses saved_places. observe and all hide soft-deleted rows and list the highest ids first,
 * while allIncludingDeleted also exposes tombstones.
 */
package com.prilalio.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedPlaceDao {
    /**
     * Room re-emits the list whenever saved_places changes.
     */
    @Query("SELECT * FROM saved_places WHERE deleted = 0 ORDER BY id DESC")
    fun observe(): Flow<List<SavedPlaceEntity>>

    @Query("SELECT * FROM saved_places WHERE deleted = 0 ORDER BY id DESC")
    suspend fun all(): List<SavedPlaceEntity>

    @Query("SELECT * FROM saved_places")
    suspend fun allIncludingDeleted(): List<SavedPlaceEntity>

    /**
     * The unique placeId index means at most one row can match, tombstones included.
     */
    @Query("SELECT * FROM saved_places WHERE placeId = :placeId LIMIT 1")
    suspend fun byPlaceId(placeId: String): SavedPlaceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(place: SavedPlaceEntity): Long

    /**
     * Matches the row by id and leaves it untouched if no row has that id. upsert instead deletes
     * any row clashing on id or placeId and inserts a new one.
     */
    @Update
    suspend fun update(place: SavedPlaceEntity)

    @Query("UPDATE saved_places SET deleted = 1, updatedAt = :ts WHERE id = :id")
    suspend fun softDelete(id: Long, ts: Long)

    @Query("DELETE FROM saved_places WHERE id = :id")
    suspend fun deleteById(id: Long)
}
