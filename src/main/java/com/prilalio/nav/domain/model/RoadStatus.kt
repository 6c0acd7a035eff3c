/*
 * Traffic state of one road with nullable speed and confidence readings.
 */
package com.prilalio.nav.domain.model

/**
 * Generated equals compares coordinate arrays by identity, not contents.
 */
data class RoadStatus(
    val id: Long,
    val name: String,
    val roadClass: String,
    val congestion: String,
    val currentKph: Double?,
    val freeflowKph: Double?,
    val confidence: Double?,
    val dirBearing: Double,
    val oneWay: Boolean,
    val isSample: Boolean,
    val lanes: List<LaneStatus>,
    val coordinates: List<DoubleArray>
)
