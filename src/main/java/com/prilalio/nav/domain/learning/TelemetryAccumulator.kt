package com.prilalio.nav.domain.learning

import com.prilalio.nav.ui.guidance.SpeedAdaptive
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure speedometer-driven telemetry accumulator. Haversine distance ×
 * [SpeedAdaptive.tier] classifies km into highway/suburban vs urban buckets;
 * speed deltas between fixes detect harsh accel/brake.
 *
 * No Android dependencies.
 */
class TelemetryAccumulator {
    var samples = 0 ; private set
    var sumSpeed = 0.0 ; private set
    var maxSpeed = 0.0 ; private set
    var harshAccel = 0 ; private set
    var harshBrake = 0 ; private set
    var highwayM = 0.0 ; private set
    val drivenMeters get() = highwayM + urbanM
    val avgSpeedKmh get() = if (samples > 0) sumSpeed / samples else 0.0
    var urbanM = 0.0 ; private set
    /**
     * -1 marks "no accepted sample yet".
     */
    private var prevSpeed = -1.0
    private var prevTs = 0L
    private var prevLat = 0.0
    private var prevLon = 0.0
    private var hasPrev = false

    fun reset() {
        samples = 0 ; sumSpeed = 0.0 ; maxSpeed = 0.0
        harshAccel = 0 ; harshBrake = 0
        highwayM = 0.0 ; urbanM = 0.0
        prevSpeed = -1.0 ; prevTs = 0L ; prevLat = 0.0 ; prevLon = 0.0 ; hasPrev = false
    }

    fun addFix(lat: Double, lon: Double, speedKmh: Double, nowMs: Long) {
        val dtS = if (hasPrev) (nowMs - prevTs) / 1000.0 else 0.0
        // The first fix only sets the reference. Gaps outside 0.2–10 s add nothing.
        if (hasPrev && dtS in 0.2..10.0) {
            val distM = haversineM(prevLat, prevLon, lat, lon)
            // Low-speed fallback (below 1 km/h): the GPS-reported speed is sometimes
            // 0 while position still moves; use positional speed instead so crawl
            // distance isn't lost from the ledger.
            val derivedSpeed = if (dtS > 0.0) (distM / dtS) * 3.6 else 0.0
            // Example: 10 m in 1 s gives 36 km/h.
            val speed = if (speedKmh >= 1.0) speedKmh else derivedSpeed
            // Guard against pathological GPS jumps (signal returns miles later), by the speed used
            // or by position. > 200 km/h is more aggressive than any phone-based stream we expect.
            if (speed in 0.5..200.0 && derivedSpeed <= 200.0 && distM >= 0.0) {
                // avgSpeedKmh is a per-fix mean, not weighted by distance.
                samples++
                sumSpeed += speed
                if (speed > maxSpeed) maxSpeed = speed
                // Only accepted segments reach either bucket, so drivenMeters excludes rejected
                // jumps.
                when (SpeedAdaptive.tier(speed)) {
                    SpeedAdaptive.Tier.HIGHWAY, SpeedAdaptive.Tier.SUBURBAN -> highwayM += distM
                    else -> urbanM += distM
                }
                // Accel comparison only when prevSpeed exists — the first accepted sample
                // has no valid predecessor and must not compare against the sentinel.
                if (prevSpeed >= 0.0) {
                    // Example: 36 → 54 km/h in 2 s gives 18 / 3.6 / 2 = 2.5 m/s², which counts as
                    // harsh.
                    val accel = (speed - prevSpeed) / 3.6 / dtS  // m/s²
                    if (accel >= 2.0) harshAccel++
                    else if (accel <= -2.5) harshBrake++
                }
                prevSpeed = speed
            }
        } else {
            // After a gap the last speed is stale, so the next sample is compared with nothing.
            prevSpeed = -1.0
        }
        // The reference always advances, even on a rejected fix, so a jump is dropped once instead
        // of being measured again.
        prevLat = lat ; prevLon = lon ; prevTs = nowMs ; hasPrev = true
    }

    companion object {
        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius in metres, so the result is in metres.
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).let { it * it } +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLon / 2).let { it * it }
            return 2 * r * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
