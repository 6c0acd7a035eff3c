package com.prilalio.nav.ui.speedo

import kotlin.math.roundToInt

/**
 * Pure (Android-free) math for the on-device speedometer HUD.
 *
 * The unit conversion, the ring's fill and colour bands and the limit tick are
 * decided here and can be unit-tested without a device. `SpeedometerView` maps
 * these results to colours and arcs.
 *
 * The gauge fills to `ceilingKmh`, chosen so the posted limit sits at roughly
 * 2/3 of the dial, leaving headroom to the ceiling.
 */
object SpeedGauge {

    /** Ceiling when no limit is posted. */
    private const val DEFAULT_CEILING_KMH = 120

    /** Minimum headroom the ceiling keeps above the current speed, so the ring
     * never clips flat against the end even with no limit posted. */
    private const val MIN_HEADROOM_KMH = 10

    /**
     * Whole km/h from `speedMs` (negative results are clamped to 0). Rounded
     * for a stable display: 42.6 km/h shows 43.
     */
    fun displayKmh(speedMs: Float): Int = (speedMs * 3.6f).roundToInt().coerceAtLeast(0)

    /**
     * The ring's ceiling in km/h (a multiple of 10). With a posted limit the
     * ceiling is about 1.5× the limit; without one, [DEFAULT_CEILING_KMH]. Either
     * way the ceiling leaves at least [MIN_HEADROOM_KMH] above the current
     * speed, so the fill never races past full-scale.
     */
    fun ceilingKmh(speedKmh: Int, limitKmh: Int?): Int {
        // A limit of zero or below counts as no limit. Integer half-up: limit 50 gives 75, and
        // limit 45 gives (135+1)/2 = 68.
        val base = if (limitKmh != null && limitKmh > 0)
            (limitKmh * 3 + 1) / 2 // limit × 1.5, rounded half up
        else
            DEFAULT_CEILING_KMH
        // Example: no limit and 130 km/h gives max(120, 140) = 140.
        val withHeadroom = maxOf(base, speedKmh + MIN_HEADROOM_KMH)
        // Integer ceiling: 68 becomes 70, 75 becomes 80, and 80 stays 80.
        return ((withHeadroom + 9) / 10) * 10 // round UP to a multiple of 10
    }

    /** Arc fill fraction 0..1 of the ring for the current speed/limit. */
    fun ringFraction(speedKmh: Int, limitKmh: Int?): Float {
        val ceiling = ceilingKmh(speedKmh, limitKmh)
        if (ceiling <= 0) return 0f
        // Negative speeds clamp to 0. The headroom keeps non-negative speeds below 1, e.g. 130 /
        // 140 ≈ 0.93.
        return (speedKmh.toFloat() / ceiling).coerceIn(0f, 1f)
    }

    /** Position of the limit tick on the ring, 0..1 — i.e. the
     * limit÷ceiling fraction, on the ceiling the ring uses at this speed — or
     * null without a posted limit. */
    fun limitTickFraction(speedKmh: Int, limitKmh: Int?): Float? =
        if (limitKmh != null && limitKmh > 0)
            (limitKmh.toFloat() / ceilingKmh(speedKmh, limitKmh)).coerceIn(0f, 1f)
        else null

    enum class RingState { NEUTRAL, OK, NEAR, OVER }

    /**
     * The ring's colour band (view does the assignment):
     * - NEUTRAL: no limit posted.
     * - OK: below 90 % of the limit.
     * - NEAR: from 90 % up to the limit.
     * - OVER: faster than the limit.
     */
    fun ringState(speedKmh: Int, limitKmh: Int?): RingState = when {
        limitKmh == null || limitKmh <= 0 -> RingState.NEUTRAL
        speedKmh > limitKmh -> RingState.OVER
        // Integer form of speed ≥ 0.9 × limit, with no float rounding. For limit 50: 44 is OK, 45
        // to 50 is NEAR, and 51 is OVER.
        speedKmh * 10 >= limitKmh * 9 -> RingState.NEAR
        else -> RingState.OK
    }
}
