package com.prilalio.nav.domain.location

/** A point that lies on the route: its position, how far along the route it sits, and which way
 * the route runs there. */
data class SnappedPoint(
    val lat: Double,
    val lon: Double,
    val alongMeters: Double,
    val bearingDeg: Double,
    val crossTrackM: Double,
)
