/*
 * A peer's latitude, longitude, bearing and speed, each as a Double.
 */
package com.prilalio.nav.domain.model

data class LivePeer(
    val lat: Double,
    val lon: Double,
    val bearing: Double,
    val speed: Double,
)
