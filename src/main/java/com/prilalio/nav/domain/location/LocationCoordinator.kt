package com.prilalio.nav.domain.location

/**
 * Pure decision logic that picks a single target marker position along the route, either from
 * the map-matched GPS fix or by dead-reckoning forward from the previous position.
 *
 * Works only on route-distance scalars and returns a small data class, so it has no Android
 * dependencies.
 */
object LocationCoordinator {

    /**
     * Below this ground speed, GPS-derived steps are treated as noise and the marker is kept
     * where it is instead of being dead-reckoned forward.
     */
    const val CREEP_MIN_SPEED_MS = 1.0

    /**
     * targetAlong is metres from the route start; coasted is true only on the dead-reckoning path.
     */
    data class Decision(val targetAlong: Double, val coasted: Boolean)

    /**
     * @param matchedAlong map-match projection of the latest raw GPS fix, or null if no fix yet
     * @param prevAlong current interpolated route position (metres); NaN before any fix
     * @param speedMs GPS speed in m/s
     * @param dtSeconds seconds since the last decision
     * @param totalAlong total route length in metres (clamp ceiling)
     * @param maxSpeedMs physics ceiling (shared with [LocationFilter])
     */
    fun decide(
        matchedAlong: Double?,
        prevAlong: Double,
        speedMs: Double,
        dtSeconds: Double,
        totalAlong: Double,
        maxSpeedMs: Double = LocationFilter.MAX_SPEED_MS,
    ): Decision {
        /**
         * NaN marks "no value" here, so it is turned into null before any comparison, where NaN
         * would always fail.
         */
        val prev: Double? = prevAlong.takeIf { !it.isNaN() }
        val matched: Double? = matchedAlong?.takeIf { !it.isNaN() }
        /**
         * A NaN or negative dt becomes 0, so a coast step is then 0 and the marker does not move.
         */
        val dt = dtSeconds.takeIf { !it.isNaN() }?.coerceAtLeast(0.0) ?: 0.0

        // Map-match wins whenever it's available and consistent with forward travel.
        if (matched != null && (prev == null || matched >= prev - LocationFilter.BACK_TOLERANCE_M)) {
            // Backward slips within BACK_TOLERANCE_M still count as forward travel and move the
            // marker back.
            return Decision(targetAlong = matched.coerceIn(0.0, totalAlong), coasted = false)
        }

        // Degenerate: nothing to coast from — jump to wherever GPS is, or the route start.
        if (prev == null) {
            return Decision(targetAlong = (matched ?: 0.0).coerceIn(0.0, totalAlong), coasted = false)
        }

        // A near-stationary vehicle barely moves, so GPS-derived steps are noise — hold.
        if (speedMs < CREEP_MIN_SPEED_MS) {
            return Decision(targetAlong = prev, coasted = false)
        }

        // Dead-reckon forward from the last position (capped at the physics ceiling so a bad
        // speed reading can't throw the marker off road), clamped to the route end — no overshoot.
        val stepCap = maxSpeedMs * dt
        /**
         * Example: speedMs 70, dt 0.5 gives 35 m, capped at 55 × 0.5 = 27.5 m.
         */
        val step = (speedMs * dt).coerceAtMost(stepCap)
        return Decision(targetAlong = (prev + step).coerceAtMost(totalAlong), coasted = true)
    }
}
