/*
 * Reports one lane's congestion, current speed if known, and whether it's recommended.
 */
package com.prilalio.nav.domain.model

data class LaneStatus(
    val index: Int,
    val congestion: String,
    val currentKph: Double?,
    val recommended: Boolean,
)
