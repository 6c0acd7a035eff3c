package com.prilalio.nav.domain.location

/**
 * Pure, dependency-free filters for raw GPS fixes. Every function works only on primitives and
 * millisecond timestamps, with no `android.location.Location` involved.
 */
object LocationFilter {

    /** Highest plausible speed; fixes implying more than this are treated as outliers. */
    const val MAX_SPEED_MS = 55.0 // ≈ 200 km/h

    /** Forward-only progress tolerance: backward slips up to this distance are allowed as noise. */
    const val BACK_TOLERANCE_M = 25.0

    /** Fixes closer together than this can't yield a meaningful speed for the outlier check. */
    private const val MIN_DT_MS = 150L

    /**
     * Time-based integrity check. Returns true if the new fix should be REJECTED because the
     * implied speed since the previous fix exceeds [MAX_SPEED_MS]. Returns false on the first
     * fix or when the timing gap is too small to judge.
     */
    fun rejectOutlier(
        prevLat: Double?, prevLon: Double?, prevElapsedMs: Long?,
        curLat: Double, curLon: Double, curElapsedMs: Long,
    ): Boolean {
        // Without a previous fix there is nothing to compare against, so the fix is accepted.
        if (prevLat == null || prevLon == null || prevElapsedMs == null) return false
        val dtMs = curElapsedMs - prevElapsedMs
        // This also accepts a negative gap, where the new timestamp is earlier than the previous
        // one.
        if (dtMs < MIN_DT_MS) return false
        val dt = dtMs / 1000.0
        val dist = RouteLocator.haversineMeters(prevLat, prevLon, curLat, curLon)
        // Example: 100 m in 1.5 s is 66.7 m/s, above 55, so the fix is rejected.
        return dist / dt > MAX_SPEED_MS
    }

    /**
     * Accuracy-based "inferior jump" check. Returns true if the new fix should be REJECTED because
     * it has a WORSE accuracy radius AND lies further away than the previous fix's accuracy.
     *
     * The gate allows movement of (previous fix's accuracy) metres before it fires.
     * Missing position or accuracy data is treated as no data and always accepts the fix.
     */
    fun rejectInferiorJump(
        prevLat: Double?, prevLon: Double?, prevAccuracyM: Float?,
        curLat: Double, curLon: Double, curAccuracyM: Float?,
    ): Boolean {
        if (prevLat == null || prevLon == null || prevAccuracyM == null || curAccuracyM == null) return false
        // Equal accuracy counts as no worse, so the fix is accepted.
        if (curAccuracyM <= prevAccuracyM) return false // a better/equal fix is never rejected
        val moved = RouteLocator.haversineMeters(prevLat, prevLon, curLat, curLon)
        // Example: previous accuracy 10 m, current 20 m, moved 12 m, so the fix is rejected.
        // Moving 8 m would be accepted.
        return moved > prevAccuracyM // getting WORSE and jumping further than the previous uncertainty
    }

    /**
     * Forward-only ratchet: progress may not slip more than [backToleranceM] behind [prevAlong].
     * A larger backward jump is clamped to `prevAlong - backToleranceM`. On the first fix
     * (`prevAlong == null`) [newAlong] is returned unchanged.
     */
    fun forwardProgress(newAlong: Double, prevAlong: Double?, backToleranceM: Double = BACK_TOLERANCE_M): Double {
        if (prevAlong == null) return newAlong
        // Only backward motion is limited. Any forward jump passes. Example: prevAlong 500 gives a
        // floor of 475, so newAlong 460 becomes 475.
        val floor = prevAlong - backToleranceM
        return if (newAlong < floor) floor else newAlong
    }

}
