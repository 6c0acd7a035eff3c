package com.prilalio.nav.domain.model

/**
 * A reported traffic event at [lat]/[lon]. [confidence] defaults to 0.0 when not given.
 */
data class TrafficReport(
    val id: Long,
    val type: String,
    val status: String,
    val lat: Double,
    val lon: Double,
    val confidence: Double = 0.0,
)
