/*
 * Reduces a list of per-trip telemetry rows to one summary: distance-weighted average speed,
 * highway share, harsh events per 100 km, peak speed, daytime share and a text label. aggregate
 * computes the figures and passes average speed, highway percent and harsh rate to label, which
 * turns them into words. An empty list returns EMPTY.
 */
package com.prilalio.nav.domain.learning

import kotlin.math.roundToInt

/** Friendly aggregate over the telemetry ledger. */
data class DrivingProfile(
    val trips: Int,
    val totalKm: Double,
    val avgSpeedKmh: Double,
    val highwaySharePct: Int,       // % of km on highway/suburban tiers
    val harshPer100km: Double,
    val maxSpeedKmh: Double,
    val dayTimeSharePct: Int,       // % of trips at daytime
    val styleLabel: String,
) {
    companion object {
        val EMPTY = DrivingProfile(0, 0.0, 0.0, 0, 0.0, 0.0, 0, "Not enough data yet")

        /** Below this many trips the "your driving style" label stays a generic prompt. */
        const val MIN_TRIPS_FOR_LABEL = 3

        fun aggregate(rows: List<TelemetrySample>): DrivingProfile {
            if (rows.isEmpty()) return EMPTY
            val n = rows.size
            val totalKm = rows.sumOf { it.distanceKm }
            // Speed is weighted by distance, so 10 km at 30 and 30 km at 90 give (300 + 2700) / 40
            // = 75 km/h. With zero total distance it falls back to a plain mean.
            val avg = if (totalKm > 0) rows.sumOf { it.avgSpeedKmh * it.distanceKm } / totalKm
                      else rows.map { it.avgSpeedKmh }.average()
            val highway = rows.sumOf { it.highwayKm }
            val urban = rows.sumOf { it.urbanKm }
            val highPct = if (highway + urban > 0) ((highway / (highway + urban)) * 100).roundToInt() else 0
            val harsh = rows.sumOf { it.harshAccelCount + it.harshBrakeCount }
            // For example, 6 harsh events over 150 km give 6 / 1.5 = 4 per 100 km. Zero distance
            // yields 0 instead of a division by zero.
            val harshPer100 = if (totalKm > 0) harsh / (totalKm / 100.0) else 0.0
            return DrivingProfile(
                trips = n,
                totalKm = totalKm,
                avgSpeedKmh = avg,
                highwaySharePct = highPct,
                harshPer100km = harshPer100,
                maxSpeedKmh = rows.maxOf { it.maxSpeedKmh },
                dayTimeSharePct = rows.count { it.isDay } * 100 / n,
                styleLabel = label(n, avg, highPct, harshPer100),
            )
        }

        private fun label(n: Int, avg: Double, highwayPct: Int, harshPer100: Double): String {
            if (n < MIN_TRIPS_FOR_LABEL) return "Not enough data yet — keep driving"
            val pace = when {
                avg >= 65 -> "brisk"
                avg >= 40 -> "steady"
                else -> "relaxed"
            }
            val road = when {
                highwayPct >= 60 -> "highway-oriented"
                highwayPct <= 25 -> "city-first"
                else -> "mixed-road"
            }
            // Harsh rates strictly between 3 and 12 add no word, and the blank part is filtered
            // out below. So average 50, highway 30% and harsh rate 5 give "steady · mixed-road".
            val temper = when { harshPer100 >= 12 -> "with firm braking"; harshPer100 <= 3 -> "smooth"; else -> "" }
            return listOf(pace, road, temper).filter { it.isNotBlank() }.joinToString(" · ")
        }
    }
}
