package com.prilalio.nav.domain.learning

/**
 * Per-trip driving telemetry: distance, speeds, harsh-event counts, the split between
 * highway and urban kilometres, and whether the trip took place by day.
 */
data class TelemetrySample(
    val distanceKm: Double,
    val avgSpeedKmh: Double,
    val maxSpeedKmh: Double,
    val harshAccelCount: Int,
    val harshBrakeCount: Int,
    /** Kilometres travelled on highways. */
    val highwayKm: Double,
    /** Kilometres travelled in urban areas. */
    val urbanKm: Double,
    val isDay: Boolean,
)
