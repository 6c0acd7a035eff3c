/*
 * Stand-ins for MapLibre's org.maplibre.android.camera types: CameraPosition (with its Builder),
 * CameraUpdate and CameraUpdateFactory, with only the members the app uses.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** Where the camera looks: centre, zoom, tilt in degrees and bearing in degrees. */
class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        /** Starts from [previous], so only what is set next changes. */
        constructor(previous: CameraPosition) : this() {
            target = previous.target; zoom = previous.zoom; tilt = previous.tilt; bearing = previous.bearing
        }

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    override fun toString() = "CameraPosition(target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing)"
}

/** A camera change, applied by MapLibreMap.moveCamera / animateCamera. */
fun interface CameraUpdate {
    /** The position after the change, from the map's current one; null leaves the camera alone. */
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    /** Centre on [latLng], keeping zoom, tilt and bearing. */
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).build() }

    /** Centre on [latLng] at [zoom]. */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) =
        CameraUpdate { CameraPosition.Builder(it.cameraPosition).target(latLng).zoom(zoom).build() }

    /** Go to [position] as given. */
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    /** One zoom step in, keeping the centre, tilt and bearing. */
    @JvmStatic
    fun zoomIn() = CameraUpdate { CameraPosition.Builder(it.cameraPosition).zoom(it.cameraPosition.zoom + 1.0).build() }

    /** One zoom step out, keeping the centre, tilt and bearing. */
    @JvmStatic
    fun zoomOut() = CameraUpdate { CameraPosition.Builder(it.cameraPosition).zoom(it.cameraPosition.zoom - 1.0).build() }
}
