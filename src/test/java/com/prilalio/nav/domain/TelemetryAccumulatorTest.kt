package com.prilalio.nav.domain

import com.prilalio.nav.domain.learning.TelemetryAccumulator
import org.junit.Assert.assertEquals
import org.junit.Test

class TelemetryAccumulatorTest {
    private val acc = TelemetryAccumulator()
    private var lat = 3.0
    /** Metres covered by one default step of 0.0001° northwards. */
    private val step = TelemetryAccumulator.haversineM(0.0, 101.0, 0.0001, 101.0)

    private fun fix(sec: Double, kmh: Double, dLat: Double = 0.0001) {
        lat += dLat
        acc.addFix(lat, 101.0, kmh, Math.round(sec * 1000))
    }

    @Test
    fun firstFixOnlySetsTheReferenceAndGapsOutside02To10sAddNothing() {
        fix(0.0, 50.0)
        fix(0.1, 50.0)
        fix(10.6, 50.0)
        assertEquals(0, acc.samples)
        assertEquals(0.0, acc.drivenMeters, 0.0)
        fix(10.8, 50.0, dLat = 0.000025) // 2.8 m in 0.2 s: 50 km/h by position too
        fix(20.8, 50.0)
        assertEquals(2, acc.samples)
        assertEquals(1.25 * step, acc.drivenMeters, 1e-6)
    }

    @Test
    fun harshAccelAndBrakeAreCountedButNotAgainstTheSentinel() {
        fix(0.0, 36.0)
        fix(1.0, 36.0) // first accepted sample: 37 km/h above the -1 sentinel would look harsh
        fix(3.0, 54.0) // +2.5 m/s²
        fix(4.0, 61.0) // +1.9 m/s²
        fix(5.0, 51.0) // -2.8 m/s²
        fix(6.0, 43.0) // -2.2 m/s²
        assertEquals(1, acc.harshAccel)
        assertEquals(1, acc.harshBrake)
        // The 43 km/h from before a one-minute GPS gap is not compared with the 20 after it.
        fix(66.0, 20.0)
        fix(67.0, 20.0)
        assertEquals(1, acc.harshBrake)
    }

    @Test
    fun jumpsFasterThan200KmhAreDroppedOnce() {
        fix(0.0, 50.0)
        fix(1.0, 0.0, dLat = 0.01) // 1.1 km in 1 s by position
        fix(2.0, 250.0)
        fix(3.0, 60.0)
        fix(4.0, 50.0, dLat = 0.01) // 1.1 km in 1 s while the GPS still reports 50 km/h
        assertEquals(1, acc.samples)
        assertEquals(step, acc.drivenMeters, 1e-6)
        assertEquals(60.0, acc.maxSpeed, 0.0)
    }

    @Test
    fun suburbanAndHighwaySpeedsFillHighwayMetresOthersUrban() {
        fix(0.0, 50.0)
        fix(1.0, 45.0)
        fix(2.0, 80.0)
        fix(3.0, 100.0)
        fix(4.0, 44.9)
        fix(5.0, 10.0)
        assertEquals(3 * step, acc.highwayM, 1e-6)
        assertEquals(2 * step, acc.urbanM, 1e-6)
    }

    @Test
    fun belowOneKmhTheSpeedComesFromPosition() {
        fix(0.0, 0.0)
        fix(1.0, 0.5)
        assertEquals(step * 3.6, acc.avgSpeedKmh, 1e-6)
        fix(2.0, 1.0) // from 1 km/h on the GPS speed is used
        assertEquals(1.0, acc.sumSpeed - step * 3.6, 1e-6)
        fix(3.0, 0.0, dLat = 0.0) // standing still: 0 km/h by position, not a sample
        assertEquals(2, acc.samples)
    }

    @Test
    fun resetClearsEverything() {
        fix(0.0, 36.0)
        fix(1.0, 36.0)
        fix(2.0, 80.0)
        acc.reset()
        assertEquals(listOf(0, 0, 0), listOf(acc.samples, acc.harshAccel, acc.harshBrake))
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), listOf(acc.sumSpeed, acc.maxSpeed, acc.highwayM, acc.urbanM))
        fix(10.0, 50.0, dLat = 0.05) // a fresh first fix: not measured from the old position
        fix(11.0, 100.0) // first accepted again: not compared with the speed before reset
        assertEquals(1, acc.samples)
        assertEquals(0, acc.harshAccel)
        assertEquals(step, acc.drivenMeters, 1e-6)
    }
}
