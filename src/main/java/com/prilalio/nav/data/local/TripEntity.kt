/*
 * One row per trip, with indexes on odFingerprint and startedAt so lookups by fingerprint and
 * newest-first listing avoid a full table scan.
 */
package com.prilalio.nav.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Satu perjalanan.
 */
@Entity(
    tableName = "trips",
    indices = [Index(value = ["odFingerprint"]), Index(value = ["startedAt"])],
)
/**
 * Leaving id at 0 makes Room assign a new id on insert; the other defaults apply when a field is
 * not passed.
 */
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val odFingerprint: String,
    val originLabel: String,
    val destLabel: String,
    val startedAt: Long,
    val endedAt: Long = 0L,
    val chosenSignature: String = "",
    val chosenDistanceKm: Double = 0.0,
    val chosenDurationMin: Double = 0.0,
    val alternativesCount: Int = 1,
    val mode: String = "car",
    /** 1 kalau perjalanan ini ada reroute, 0 kalau tidak. */
    val rerouted: Int = 0,
    val detourSignature: String = "",
)
