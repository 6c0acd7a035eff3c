package com.prilalio.nav.domain.model

/**
 * A WGS84 position in degrees.
 */
data class LatLng(val lat: Double, val lon: Double)
