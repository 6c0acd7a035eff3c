package com.prilalio.nav.ui

import com.prilalio.nav.domain.model.LatLng

/**
 * Pure predicates and helpers for tab-switch gating, kept Android-free so
 * they are unit-testable.
 */
object DriveTabLogic {

    /**
     * Returns true only when [tab] is [Tab.HOME].
     */
    fun shouldLoadAlerts(tab: Tab): Boolean = tab == Tab.HOME

    /**
     * Resolve which [LatLng] should serve as the centre for the alerts bbox.
     *
     * Priority:
     * 1. If traffic is disabled: null.
     * 2. If [center] is known: return it.
     * 3. Otherwise fall back to [origin], then [destination].
     * 4. If all three are null: return null.
     */
    fun resolveAlertsCenter(
        trafficEnabled: Boolean,
        center: LatLng?,
        origin: LatLng?,
        destination: LatLng?,
    ): LatLng? {
        // Disabled traffic wins even when a centre is known, so no alerts box is built.
        if (!trafficEnabled) return null
        // The first non-null value wins. The map centre beats the trip endpoints, and the origin
        // beats the destination.
        return center ?: origin ?: destination
    }

    /**
     * Default half-size of the alerts bounding box, in degrees.
     */
    const val DEFAULT_HALF: Double = 0.05

    /**
     * A bounding box in W,S,E,N order.
     */
    data class BBox(val minLon: Double, val minLat: Double, val maxLon: Double, val maxLat: Double)

    /** Returns a ±[halfDeg] bounding box centred on [pt]. */
    fun bbox(pt: LatLng, halfDeg: Double = DEFAULT_HALF): BBox =
        BBox(
            minLon = pt.lon - halfDeg,
            minLat = pt.lat - halfDeg,
            maxLon = pt.lon + halfDeg,
            maxLat = pt.lat + halfDeg,
        )
}
