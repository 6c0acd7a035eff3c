package com.prilalio.nav.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One preference record per origin-destination pair, tracking which alternative
 * signature the user picks.
 */
@Entity(tableName = "route_preferences")
data class RoutePreferenceEntity(
    @PrimaryKey val odFingerprint: String,
    val preferredSignature: String = "",      // signature the user picks most often for this OD
    val chosenCounts: String = "{}",          // JSON map of signature -> chosen count
    val totalTrips: Int = 0,
    val detourCount: Int = 0,                 // times the user took a detour
    val lastUsedAt: Long = 0,
)
