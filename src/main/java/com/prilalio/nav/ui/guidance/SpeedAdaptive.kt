package com.prilalio.nav.ui.guidance

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Speed-aware guidance tuning — how far ahead we announce a maneuver, how distances are
 * rounded for voice and display, and the per-tier trigger radii.
 *
 * Trigger lead scales with speed so prompts don't arrive early in the city and late
 * on the highway.
 */
object SpeedAdaptive {

    enum class Tier { STOP, CRAWL, URBAN, SUBURBAN, HIGHWAY }

    /** km/h tier boundaries. Below 3 km/h counts as STOP;
     *  < 15 crawl; < 45 urban; 45–80 suburban; ≥ 80 highway. */
    const val CRAWL_KMH = 15.0
    const val URBAN_KMH = 45.0
    /**
     * This is also the highway-speed threshold used by isMajorRoad.
     */
    const val SUBURBAN_KMH = 80.0

    /**
     * Example: 50 km/h is 13.9 m/s × 18 s ≈ 250 m. Below 36 km/h the 180 m floor applies, and
     * above 300 km/h the 1500 m cap applies.
     */
    private const val REACTION_SECONDS = 18.0
    private const val MIN_LEAD_M = 180.0
    private const val MAX_LEAD_M = 1500.0

    fun tier(kmh: Double): Tier = when {
        // Negative speeds also land in STOP.
        kmh < 3.0 -> Tier.STOP
        kmh < CRAWL_KMH -> Tier.CRAWL
        kmh < URBAN_KMH -> Tier.URBAN
        kmh < SUBURBAN_KMH -> Tier.SUBURBAN
        else -> Tier.HIGHWAY
    }

    /** Trigger lead distance (m): how many meters ahead of the maneuver to announce. */
    fun leadMeters(kmh: Double): Double =
        ((kmh / 3.6) * REACTION_SECONDS).coerceIn(MIN_LEAD_M, MAX_LEAD_M)

    // --- Every spoken / displayed distance is rounded to a familiar number; the rounding
    //     step grows with speed (coarser at higher speed, finer when slow). ---

    /** The speed-aware rounding step (metres). */
    fun roundingStepMeters(kmh: Double): Int = when (tier(kmh)) {
        Tier.STOP, Tier.CRAWL -> 25
        Tier.URBAN -> 50
        Tier.SUBURBAN -> 100
        Tier.HIGHWAY -> 200
    }

    /** Round a distance to the speed-aware step (half-kilometre steps from 1 km up);
     *  a positive distance never rounds below one step. */
    fun roundDistance(m: Double, kmh: Double): Double {
        if (m <= 0.0) return 0.0
        // From 1 km up the step is 500 m at any speed: 1240 m gives 1000 and 1260 m gives 1500. A
        // value just under 1 km can still round up to 1000 below.
        if (m >= 1000.0) return ((m / 500.0).roundToInt() * 0.5 * 1000.0).coerceAtLeast(500.0)
        val step = roundingStepMeters(kmh).toDouble()
        // Example at the urban step of 50: 130 m gives 150, and 10 m rounds to 0, then is lifted
        // to 50.
        return ((m / step).roundToInt() * step).coerceAtLeast(step)
    }

    /** A rounded distance as it should be SPOKEN: "500 meters" / "1.5 kilometers". */
    fun speakDistance(m: Double, kmh: Double): String {
        val r = roundDistance(m, kmh)
        return if (r >= 1000.0) {
            val km = r / 1000.0
            // Rounded values of 1 km or more are multiples of 500 m, so the text is a whole number
            // or has ".5". Locale.US keeps the decimal point a dot, and only exactly "1" takes the
            // singular.
            val txt = if (km == km.toInt().toDouble()) km.toInt().toString()
            else "%.1f".format(Locale.US, km)
            "$txt kilometer${if (txt == "1") "" else "s"}"
        } else "${r.toInt()} meters"
    }

    /** A rounded distance as it should be DISPLAYED: "0 m" / "250 m" / "1.5 km". */
    fun displayDistance(m: Double, kmh: Double): String {
        val r = roundDistance(m, kmh)
        return when {
            // Reached only for zero or negative input, since any positive distance rounds to at
            // least one step.
            r <= 0.0 -> "0 m"
            r >= 1000.0 -> {
                val km = r / 1000.0
                val txt = if (km == km.toInt().toDouble()) km.toInt().toString()
                else "%.1f".format(Locale.US, km)
                "$txt km"
            }
            else -> "${r.toInt()} m"
        }
    }

    /**
     * Advisory gates, descending, for the *current* speed: a gate is used only if it lies
     * within [leadMeters] AND the step is long enough that the advisory fires before the
     * turn (stepLengthM ≥ 30 m + gate). Gates that don't fit are dropped.
     */
    fun gatesFor(kmh: Double, stepLengthM: Double): List<Double> {
        val lead = leadMeters(kmh)
        // Example: at 50 km/h the lead is about 250 m, so a 400 m step keeps only the 150 gate.
        return listOf(1500.0, 1000.0, 500.0, 300.0, 150.0)
            .filter { it <= lead && stepLengthM >= it + 30.0 }
            .sortedDescending()
    }

    /** Close-in "turn now" trigger radius (m) — scales up with speed. */
    fun turnAtM(kmh: Double): Double = when (tier(kmh)) {
        Tier.STOP, Tier.CRAWL -> 25.0
        Tier.URBAN -> 40.0
        Tier.SUBURBAN -> 55.0
        Tier.HIGHWAY -> 70.0
    }

    /** Slide onto the next step this many metres before the maneuver. */
    fun advanceWithinM(kmh: Double): Double = when (tier(kmh)) {
        Tier.STOP, Tier.CRAWL -> 35.0
        Tier.URBAN -> 55.0
        Tier.SUBURBAN -> 75.0
        Tier.HIGHWAY -> 100.0
    }

    /** Once the turn was passed within advanceWithinM, moving this far back away from it also
     *  slides onto the next step. */
    fun advanceRecedeM(kmh: Double): Double = when (tier(kmh)) {
        // Each value exceeds advanceWithinM for the same tier, which leaves a band where neither
        // slide fires.
        Tier.STOP, Tier.CRAWL -> 90.0
        Tier.URBAN -> 140.0
        Tier.SUBURBAN -> 200.0
        Tier.HIGHWAY -> 280.0
    }

    /** Bearing smoothing factor per speed tier. */
    fun bearingEase(kmh: Double): Double = when (tier(kmh)) {
        Tier.STOP, Tier.CRAWL -> 0.15
        Tier.URBAN -> 0.25
        Tier.SUBURBAN -> 0.4
        Tier.HIGHWAY -> 0.55
    }

    /**
     * Is this step a *major-road* maneuver? True when the exit has a route/road-number shield
     * (e.g. "R2", "A8"); or a posted speed limit of at least 80 km/h; or the user is currently
     * at highway speed.
     */
    fun isMajorRoad(kmh: Double, shield: String?, speedLimitKmh: Int?): Boolean =
        !shield.isNullOrBlank() || (speedLimitKmh ?: 0) >= 80 || kmh >= SUBURBAN_KMH

    /**
     * Shortens a maneuver instruction for a main road: keeps the action before the first
     * "onto"/"on" and, when a non-blank [shield] is given, appends it ("Turn right onto R2",
     * or "Continue on R2" when no action precedes). Without a shield only the action remains
     * ("Continue" when it is blank). Text with no "onto"/"on" is returned with trailing dots
     * and spaces trimmed.
     */
    fun shortenForMainRoad(text: String, shield: String?): String {
        val t = text.trimEnd('.', ' ')
        // The first "onto"/"on" word marks where the destination road name begins; the part
        // before it is the action.
        val hit = Regex("(?i)\\b(onto|on)\\b").find(t) ?: return t
        val action = t.substring(0, hit.range.first).trim()
        // A blank or whitespace-only shield counts as absent.
        val sh = shield?.trim()?.takeIf { it.isNotEmpty() }
        return if (sh != null) {
            val verb = if (action.isBlank()) "Continue on" else "$action onto"
            "$verb $sh"
        } else {
            if (action.isBlank()) "Continue" else action
        }
    }
}
