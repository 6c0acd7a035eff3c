/*
 * Each row holds driving statistics tagged with odFingerprint and startedAt; the startedAt index
 * supports time-ordered queries, and id 0 lets Room assign the id on insert.
 */
package com.prilalio.nav.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "trip_telemetry", indices = [Index(value = ["startedAt"])])
data class TripTelemetryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val odFingerprint: String,
    val startedAt: Long,
    val distanceKm: Double,
    val durationMin: Double,
    val avgSpeedKmh: Double,
    val maxSpeedKmh: Double,
    val harshAccelCount: Int,
    val harshBrakeCount: Int,
    val highwayKm: Double,
    val urbanKm: Double,
    val isDay: Int,
)
