/*
 * Checks DrivingProfile.aggregate, which folds per-trip TelemetrySample rows into a
 * distance-weighted speed, a highway share, a day share, a harsh-event rate and a style label. The
 * row helper defaults to a 10 km day-time trip at 50 km/h with no harsh events and no highway or
 * urban kilometres, so each test only varies the fields under test.
 */
package com.prilalio.nav.domain

import com.prilalio.nav.domain.learning.DrivingProfile
import com.prilalio.nav.domain.learning.TelemetrySample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class DrivingProfileTest {
    /**
     * kmh fills both speed fields of the sample.
     */
    private fun row(km: Double = 10.0, kmh: Double = 50.0, highway: Double = 0.0, urban: Double = 0.0,
                    accel: Int = 0, brake: Int = 0, day: Boolean = true) =
        TelemetrySample(km, kmh, kmh, accel, brake, highway, urban, day)

    private fun aggregate(vararg rows: TelemetrySample) = DrivingProfile.aggregate(rows.toList())

    @Test
    fun averageSpeedIsDistanceWeightedElsePlainMean() {
        // Weighted by km: (10×60 + 30×20) / 40 = 1200 / 40 = 30.
        assertEquals(30.0, aggregate(row(10.0, 60.0), row(30.0, 20.0)).avgSpeedKmh, 1e-9)
        // With zero total km the weights vanish, so the plain mean (60 + 20) / 2 = 40 is used.
        assertEquals(40.0, aggregate(row(0.0, 60.0), row(0.0, 20.0)).avgSpeedKmh, 1e-9)
    }

    @Test
    fun highwayShareIsTakenOverHighwayPlusUrbanKm() {
        // 30 / (30 + 10) = 75 %, independent of the 100 km trip length; with neither highway nor
        // urban km the share is 0.
        assertEquals(75, aggregate(row(km = 100.0, highway = 30.0, urban = 10.0)).highwaySharePct)
        assertEquals(0, aggregate(row(km = 100.0)).highwaySharePct)
    }

    @Test
    fun harshEventsArePer100Km() {
        // (4 + 2) events over 50 km give 12 per 100 km; zero km yields 0 instead of a division by
        // zero.
        assertEquals(12.0, aggregate(row(km = 20.0, accel = 4), row(km = 30.0, brake = 2)).harshPer100km, 1e-9)
        assertEquals(0.0, aggregate(row(km = 0.0, accel = 4)).harshPer100km, 0.0)
    }

    @Test
    fun dayShareTruncates() {
        // 2 of 3 day trips is 66.67 %, truncated to 66.
        assertEquals(66, aggregate(row(day = true), row(day = true), row(day = false)).dayTimeSharePct)
    }

    @Test
    fun styleLabelNeedsMinTripsAndUsesItsThresholds() {
        // Three identical 100 km trips: the average is kmh, the share is highway % and harsh is per 100 km.
        fun label(kmh: Double, highway: Double, harsh: Int, n: Int = DrivingProfile.MIN_TRIPS_FOR_LABEL) =
            DrivingProfile.aggregate(List(n) { row(100.0, kmh, highway, 100.0 - highway, accel = harsh) }).styleLabel

        // One trip below MIN_TRIPS_FOR_LABEL gives the fallback text whatever the values.
        assertEquals("Not enough data yet — keep driving", label(70.0, 80.0, 0, n = DrivingProfile.MIN_TRIPS_FOR_LABEL - 1))
        assertEquals("brisk · highway-oriented · with firm braking", label(65.0, 60.0, 12))
        assertEquals("steady · city-first · smooth", label(40.0, 25.0, 3))
        // Together these pin the borders: 40 km/h is already steady and 65 is brisk, a 25 %
        // highway share is city-first and 60 % is highway-oriented, and 3 harsh events per 100 km
        // are smooth while 12 mean firm braking. Values in between drop that part of the label.
        assertEquals("relaxed · mixed-road", label(39.9, 59.0, 11))
        assertEquals("steady · mixed-road", label(64.9, 26.0, 4))
    }

    @Test
    fun noRowsGiveEmpty() {
        // An empty list returns the shared EMPTY instance itself, not an equal copy.
        assertSame(DrivingProfile.EMPTY, DrivingProfile.aggregate(emptyList()))
    }
}
