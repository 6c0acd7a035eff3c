/*
 * Stand-ins for MapLibre's MapLibreMap (the map controller a MapView hands over when ready), its
 * Projection and its Style, with only the members the app uses. The camera, listeners, markers and
 * polylines are kept here; MapView shows them. The projection is linear: a fixed number of pixels
 * per degree at a zoom, about the camera centre, ignoring tilt, bearing and the Mercator stretch.
 */
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import kotlin.math.pow

class MapLibreMap internal constructor(private val view: MapView) {

    fun interface OnMapLongClickListener {
        /** True when the press was handled. */
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMarkerClickListener {
        /** True when the tap was handled. */
        fun onMarkerClick(marker: Marker): Boolean
    }

    /** Where the camera looks; MapLibre starts at 0,0 zoom 0 until the app moves it. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    val projection = Projection(view, this)

    /** The style last set; it loads at once here. */
    var style: Style? = null
        private set

    internal val markers = ArrayList<Marker>()
    internal val polylines = ArrayList<Polyline>()
    internal val longClickListeners = ArrayList<OnMapLongClickListener>()
    internal val idleListeners = ArrayList<OnCameraIdleListener>()
    internal var markerClickListener: OnMarkerClickListener? = null

    fun setStyle(builder: Style.Builder) {
        style = builder.build()
        view.invalidate()
    }

    /** Jumps to the update's position; the idle listeners hear of it on the next main-loop turn. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this) ?: return
        view.cameraMoved()
    }

    /** No animation here: the same as [moveCamera]. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }

    fun addMarker(options: MarkerOptions): Marker {
        val m = Marker(checkNotNull(options.position) { "marker without a position" }, options.title, options.icon)
        markers += m
        view.markerAdded(m)
        return m
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        val p = Polyline(options.points.toList(), options.color, options.width)
        polylines += p
        view.invalidate()
        return p
    }

    /** Removes every marker and polyline. */
    fun clear() {
        markers.clear()
        polylines.clear()
        view.annotationsCleared()
    }
}

/** Screen pixels (of the MapView) to map points and back. */
class Projection internal constructor(private val view: MapView, private val map: MapLibreMap) {

    /** Pixels per degree: a 256 dp world at zoom 0, doubling with each zoom step. */
    private fun scale() = 256.0 * view.resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom) / 360.0

    private fun centre() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    fun toScreenLocation(latLng: LatLng): PointF {
        val c = centre()
        val s = scale()
        return PointF(
            (view.width / 2.0 + (latLng.longitude - c.longitude) * s).toFloat(),
            (view.height / 2.0 - (latLng.latitude - c.latitude) * s).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = centre()
        val s = scale()
        return LatLng(c.latitude - (point.y - view.height / 2.0) / s, c.longitude + (point.x - view.width / 2.0) / s)
    }

    /** The bounds of the view's rectangle. */
    val visibleRegion: VisibleRegion
        get() {
            val nw = fromScreenLocation(PointF(0f, 0f))
            val se = fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat()))
            return VisibleRegion(LatLngBounds.from(nw.latitude, se.longitude, se.latitude, nw.longitude))
        }
}

/** A map style, given as MapLibre style JSON. */
class Style internal constructor(val json: String) {
    class Builder {
        private var json = "{}"

        fun fromJson(styleJson: String) = apply { json = styleJson }

        internal fun build() = Style(json)
    }
}
