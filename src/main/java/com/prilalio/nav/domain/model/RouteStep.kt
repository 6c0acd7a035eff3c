/*
 * Holds one instruction with its text, distance, duration and maneuver; every other field defaults
 * to null or an empty list.
 */
package com.prilalio.nav.domain.model

data class RouteStep(
    val text: String,
    val distanceM: Double,
    val durationS: Double,
    val maneuver: String,
    val point: LatLng? = null,
    val modifier: String? = null, // turn direction
    val lanes: List<Lane> = emptyList(), // lane guidance
    val exitNumber: Int? = null,
    val control: String? = null,
    val shield: String? = null,
    val speedLimitKmh: Int? = null
)
