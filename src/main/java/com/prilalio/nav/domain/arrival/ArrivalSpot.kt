/*
 * A POI paired with its distance in meters from the arrival center.
 */
package com.prilalio.nav.domain.arrival

import com.prilalio.nav.domain.model.Poi

data class ArrivalSpot(
    val poi: Poi,
    val distanceM: Double,
)
