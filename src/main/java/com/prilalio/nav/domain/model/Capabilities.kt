/*
 * Records per-country feature flags; the last five default to false when omitted.
 */
package com.prilalio.nav.domain.model

// `country` is "" when unknown.
data class Capabilities(
    val country: String,
    val traffic: Boolean,
    val transit: Boolean,
    val laneGuidance: Boolean,
    val trafficLightCountdown: Boolean,
    val evCharging: Boolean,
    val offline: Boolean,
    val poiDetail: Boolean = false,
    val trafficLanes: Boolean = false,
    val trafficLive: Boolean = false,
    val speedLimits: Boolean = false,
    val hazards: Boolean = false,
) {
    companion object {
        /**
         * Empty country and every flag false, including the five defaulted ones.
         */
        val UNKNOWN = Capabilities("", false, false, false, false, false, false)
    }
}
