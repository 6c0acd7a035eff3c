/*
 * Stand-in for MapLibre's MapView, which is a native map renderer that can't run on this host
 * (Robolectric). It holds only what the app's screens use and draws no map: the style's background
 * colour, the polylines as lines, and each marker as a small child view at its projected point
 * whose click reaches the marker click listener. A long-press reaches the long-click listeners with
 * the map point under the finger. See MapLibreMap for the camera and the projection.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONObject
import org.maplibre.android.annotations.Marker

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val map = MapLibreMap(this)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val markerPx = (24 * resources.displayMetrics.density).toInt()

    init {
        setWillNotDraw(false)
        isLongClickable = true
    }

    // Lifecycle calls MapLibre asks its host to forward; the stand-in has nothing to run.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    /** Hands the map over on the next main-loop turn, then reports the camera idle once, as MapLibre does when loaded. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post {
            callback.onMapReady(map)
            cameraMoved()
        }
    }

    /** Called by View's own long-press detection with the finger's position (NaN: none, use the centre). */
    override fun performLongClick(x: Float, y: Float): Boolean {
        val at = if (x.isNaN() || y.isNaN()) PointF(width / 2f, height / 2f) else PointF(x, y)
        val point = map.projection.fromScreenLocation(at)
        map.longClickListeners.any { it.onMapLongClick(point) }
        return true
    }

    internal fun cameraMoved() {
        requestLayout()
        invalidate()
        post { map.idleListeners.toList().forEach { it.onCameraIdle() } }
    }

    internal fun markerAdded(marker: Marker) {
        val v = ImageView(context).apply {
            tag = marker
            contentDescription = marker.title
            if (marker.icon != null) setImageBitmap(marker.icon.bitmap)
            else setImageDrawable(ShapeDrawable(OvalShape()).apply { paint.color = DEFAULT_MARKER })
            setOnClickListener { map.markerClickListener?.onMarkerClick(marker) }
        }
        addView(v, LayoutParams(markerPx, markerPx))
    }

    internal fun annotationsCleared() {
        removeAllViews()
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Each marker view is centred on its projected point.
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            val m = v.tag as? Marker ?: continue
            val p = map.projection.toScreenLocation(m.position)
            val l = p.x.toInt() - v.measuredWidth / 2
            val t = p.y.toInt() - v.measuredHeight / 2
            v.layout(l, t, l + v.measuredWidth, t + v.measuredHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(backgroundColour())
        for (line in map.polylines) {
            linePaint.color = line.color
            linePaint.strokeWidth = line.width * resources.displayMetrics.density
            val pts = line.points.map { map.projection.toScreenLocation(it) }
            for (i in 1 until pts.size) canvas.drawLine(pts[i - 1].x, pts[i - 1].y, pts[i].x, pts[i].y, linePaint)
        }
    }

    /** The colour of the style's background layer, grey when there is none. */
    private fun backgroundColour(): Int = runCatching {
        val layers = JSONObject(map.style!!.json).getJSONArray("layers")
        val bg = (0 until layers.length()).map { layers.getJSONObject(it) }.first { it.optString("type") == "background" }
        Color.parseColor(bg.getJSONObject("paint").getString("background-color"))
    }.getOrDefault(Color.LTGRAY)

    private companion object {
        /** The stand-in's default marker colour (MapLibre's own is a red pin). */
        val DEFAULT_MARKER = Color.rgb(0xE9, 0x1E, 0x63)
    }
}
