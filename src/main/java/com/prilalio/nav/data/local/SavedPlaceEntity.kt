package com.prilalio.nav.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A saved/bookmarked place — home, work, or a custom label. */
@Entity(
    tableName = "saved_places",
    indices = [Index(value = ["placeId"], unique = true)],
)
/**
 * placeId is unique. A REPLACE insert with an existing placeId deletes that row first.
 */
data class SavedPlaceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,        // "Rumah", "Kerja", or custom
    val name: String,         // display address / place name
    val lat: Double,
    val lon: Double,
    val placeId: String = "", // stable identity across devices
    val updatedAt: Long = 0,  // epoch ms; last write, for sync
    val deleted: Boolean = false, // soft-delete tombstone
)
