/*
 * Holds one route's geometry, steps and optional toll and hazard data, with distance and duration
 * kept in metres and seconds.
 */
package com.prilalio.nav.domain.model

data class Route(
    val distanceM: Double,
    val durationS: Double,
    val coordinates: List<DoubleArray>,
    val steps: List<RouteStep>,
    val trafficAware: Boolean,
    val hasToll: Boolean = false,
    val tollEstimateRm: Double? = null,
    val hazards: List<RouteHazard> = emptyList()
) {
    /**
     * Computed on each read, e.g. 2500.0 m gives 2.5; data-class equals and copy ignore it.
     */
    val distanceKm: Double get() = distanceM / 1000.0
    /**
     * Likewise derived, e.g. 90 s gives 1.5.
     */
    val durationMin: Double get() = durationS / 60.0
}
