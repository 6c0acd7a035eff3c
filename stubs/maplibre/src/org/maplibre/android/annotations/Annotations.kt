/*
 * Stand-ins for MapLibre's org.maplibre.android.annotations types: Icon, IconFactory, Marker,
 * MarkerOptions, Polyline and PolylineOptions, with only the members the app uses.
 */
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import org.maplibre.android.geometry.LatLng

/** A marker image. */
class Icon internal constructor(val bitmap: Bitmap)

class IconFactory private constructor(private val context: Context) {
    /** The drawable [resourceId] as a marker image. */
    fun fromResource(@DrawableRes resourceId: Int): Icon =
        Icon(ContextCompat.getDrawable(context, resourceId)!!.toBitmap())

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = IconFactory(context.applicationContext)
    }
}

/** What MapLibreMap.addMarker places: a point, an optional title and an optional icon. */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: Icon? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: Icon?) = apply { this.icon = icon }
}

/** A marker on the map; without an icon it shows MapLibre's default marker. */
class Marker internal constructor(val position: LatLng, val title: String?, val icon: Icon?)

/** What MapLibreMap.addPolyline draws: points joined by a line of one colour and width (dp). */
class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color: Int = 0xFF000000.toInt()
        private set
    var width: Float = 10f
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline internal constructor(val points: List<LatLng>, val color: Int, val width: Float)
