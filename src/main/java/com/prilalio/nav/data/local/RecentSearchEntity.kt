package com.prilalio.nav.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Recently searched places. */
@Entity(tableName = "recent_searches")
data class RecentSearchEntity(
    @PrimaryKey val query: String,        // what the user typed (also the dedupe key)
    val name: String,                     // resolved place name
    val detail: String,
    val category: String?,
    val lat: Double,
    val lon: Double,
    val at: Long,                         // last used / selected time (epoch ms)
    val updatedAt: Long = 0,
    val deleted: Boolean = false,
)
