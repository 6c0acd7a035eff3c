/*
 * Stand-ins for MapLibre's org.maplibre.android.geometry types: LatLng, LatLngBounds and
 * VisibleRegion, with only the members the app uses.
 */
package org.maplibre.android.geometry

/** A point on the map in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** A box on the map, as MapLibre's LatLngBounds names its edges. */
class LatLngBounds private constructor(
    val latNorth: Double,
    val lonEast: Double,
    val latSouth: Double,
    val lonWest: Double,
) {
    override fun toString() = "LatLngBounds(N=$latNorth, E=$lonEast, S=$latSouth, W=$lonWest)"

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}

/** What the camera sees; the stand-in keeps only its bounds. */
class VisibleRegion(val latLngBounds: LatLngBounds)
