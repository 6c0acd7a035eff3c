package com.prilalio.nav.ui.speedo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.prilalio.nav.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * The on-device speedometer HUD — a hand-drawn [View].
 *
 * Sweep-270° gauge: the arc fills up to [SpeedGauge.ceilingKmh] and is coloured
 * by [SpeedGauge.ringState]. A tick marks the limit itself. The speed is a big
 * numeral in the middle with a "km/h" unit beneath it. Over the limit the numeral
 * turns red. Braking turns the track and the numeral red.
 */
class SpeedometerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * Read once at construction and used by dp() for every stroke, inset and text size.
     */
    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.speed_track)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.speed_over)
    }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        color = ContextCompat.getColor(context, R.color.dark_text)
    }
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        color = ContextCompat.getColor(context, R.color.dark_text_sub)
    }

    private var speedKmh = 0
    private var limitKmh: Int? = null
    private var braking = false
    private val arcBounds = RectF()

    /** Speed or posted limit changed. */
    fun update(kmh: Int, limit: Int?) {
        // Skip repeated values so frequent identical updates neither reset contentDescription nor
        // trigger a redraw.
        if (kmh == speedKmh && limit == limitKmh) return
        speedKmh = kmh
        limitKmh = limit
        // This is what accessibility services announce. It carries only the speed, not the limit.
        contentDescription = "$kmh km/h"
        invalidate()
    }

    /** While braking, the track and the numeral are drawn red. */
    fun setBraking(on: Boolean) {
        if (braking == on) return
        braking = on
        invalidate()
    }

    /**
     * Stroke widths, text sizes and the track, numeral and ring colours are set on every frame.
     * The track and numeral depend on braking; the ring depends on speed and limit.
     */
    override fun onDraw(canvas: Canvas) {
        val stroke = dp(9f)
        trackPaint.strokeWidth = stroke
        arcPaint.strokeWidth = stroke
        tickPaint.strokeWidth = dp(3f)
        // The track colour is chosen per frame; braking paints it red.
        trackPaint.color = ContextCompat.getColor(
            context, if (braking) R.color.speed_over else R.color.speed_track
        )

        val cx = width / 2f
        val cy = height / 2f
        // The stroke is centred on the path, so the radius is inset by half a stroke plus a 2dp
        // margin. The margin covers the tick's 1dp overhang and the round caps. For example, a
        // 100dp square gives 50 - 4.5 - 2 = 43.5dp.
        val radius = minOf(width, height) / 2f - stroke / 2f - dp(2f)
        val startAngle = 135f // 7-o'clock position (Canvas 0° = 3 o'clock)
        val sweep = 270f      // through the top to the 5-o'clock position

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(arcBounds, startAngle, sweep, false, trackPaint)

        val fraction = SpeedGauge.ringFraction(speedKmh, limitKmh)
        // At zero speed only the track is drawn; no arc is drawn at all.
        if (fraction > 0f) {
            arcPaint.color = colorFor(SpeedGauge.ringState(speedKmh, limitKmh))
            canvas.drawArc(arcBounds, startAngle, sweep * fraction, false, arcPaint)
        }

        // Limit tick across the ring at the limit fraction.
        SpeedGauge.limitTickFraction(speedKmh, limitKmh)?.let { f ->
            val angle = startAngle + sweep * f
            // Canvas y points down, so cos/sin of the same clockwise angle used by drawArc lands
            // on the ring. Example: limit 50 up to 70 km/h gives f = 50/80 = 0.625, and
            // 135 + 270 × 0.625 = 303.75°.
            val rad = Math.toRadians(angle.toDouble())
            // The tick spans the full stroke width plus 1dp on each side, so it stays visible over
            // the coloured arc.
            val inner = radius - stroke / 2f - dp(1f)
            val outer = radius + stroke / 2f + dp(1f)
            canvas.drawLine(
                cx + cos(rad).toFloat() * inner, cy + sin(rad).toFloat() * inner,
                cx + cos(rad).toFloat() * outer, cy + sin(rad).toFloat() * outer,
                tickPaint,
            )
        }

        // Big speed numeral + unit, vertically centred.
        val state = SpeedGauge.ringState(speedKmh, limitKmh)
        // Only braking or OVER turns the numeral red. NEAR leaves it in the normal text colour.
        numberPaint.color = if (braking.not() && state != SpeedGauge.RingState.OVER)
            ContextCompat.getColor(context, R.color.dark_text)
        else
            ContextCompat.getColor(context, R.color.speed_over)
        numberPaint.textSize = dp(30f)
        unitPaint.textSize = dp(11f)
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs on cy. The extra 1dp nudges them down.
        val numberY = cy - (numberPaint.fontMetrics.let { it.ascent + it.descent } / 2f) +
            dp(1f)
        canvas.drawText(speedKmh.toString(), cx, numberY, numberPaint)
        // The unit's baseline sits a fixed 20dp below centre, under the 30dp numeral.
        canvas.drawText("km/h", cx, cy + dp(20f), unitPaint)
    }

    private fun colorFor(state: SpeedGauge.RingState): Int = when (state) {
        SpeedGauge.RingState.OVER -> ContextCompat.getColor(context, R.color.speed_over)
        SpeedGauge.RingState.NEAR -> ContextCompat.getColor(context, R.color.speed_near)
        SpeedGauge.RingState.OK -> ContextCompat.getColor(context, R.color.speed_ok)
        SpeedGauge.RingState.NEUTRAL -> ContextCompat.getColor(context, R.color.speed_neutral)
    }
}
