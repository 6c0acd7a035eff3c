/*
 * Records one hazard by type, coordinates and distance, with an optional label.
 */
package com.prilalio.nav.domain.model

data class RouteHazard(
    val type: String,
    val lat: Double,
    val lon: Double,
    val distanceM: Double,
    val label: String? = null
)
