package com.prilalio.nav.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Singleton row tracking the sync watermark. */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val id: Int = 0,
    val lastPullTs: Long = 0,   // pull places/searches since this epoch-ms
)
