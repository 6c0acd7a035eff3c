/*
 * Keeps device-local learning state in three tables: completed trips, one route-preference row per
 * OD fingerprint, and per-trip telemetry. recordTrip and recordDetour follow the same
 * read-modify-write path. Each reads the current preference row, decodes its choice counts with
 * PreferenceLogic, and bumps one signature. It then upserts a fully rebuilt row whose preferred
 * signature is recomputed from the new counts, and preferredSignatureFor reads that back.
 * drivingProfile turns recent telemetry rows into TelemetrySample values for
 * DrivingProfile.aggregate.
 */
package com.prilalio.nav.data.repository

import com.prilalio.nav.data.local.RoutePreferenceDao
import com.prilalio.nav.data.local.RoutePreferenceEntity
import com.prilalio.nav.data.local.TelemetryDao
import com.prilalio.nav.data.local.TripDao
import com.prilalio.nav.data.local.TripEntity
import com.prilalio.nav.data.local.TripTelemetryEntity
import com.prilalio.nav.domain.learning.DrivingProfile
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.learning.TelemetrySample

/**
 * Concrete (device-local) learning store: preferred route per OD, detour
 * habits, and a latent driving profile.
 */
class LearningRepository(
    private val trips: TripDao,
    private val prefs: RoutePreferenceDao,
    private val telemetry: TelemetryDao,
) {

    // ---------- Route preference ----------

    /** Preferred route fingerprint for an OD, or null if never learned. */
    suspend fun preferredSignatureFor(odFingerprint: String): String? =
        prefs.byOd(odFingerprint)?.preferredSignature?.takeIf { it.isNotBlank() }

    /** Record a completed trip + update the OD preference. */
    suspend fun recordTrip(trip: TripEntity) {
        // The trip is inserted before the blank check, so a trip with a blank OD fingerprint still
        // counts in tripCount but never touches preferences.
        trips.insert(trip)
        val od = trip.odFingerprint
        if (od.isBlank()) return
        val cur = prefs.byOd(od)
        // cur is null for the first trip on this OD, and decodeCounts then receives null.
        val counts = PreferenceLogic.decodeCounts(cur?.chosenCounts)
        // A non-blank detour signature takes precedence, so a rerouted trip credits the detour
        // instead of chosenSignature.
        val chosen = trip.detourSignature.ifBlank { trip.chosenSignature }
        val updated = PreferenceLogic.bump(counts, chosen)
        // For example, an existing row with 4 trips and 1 detour becomes 5 and 2 for a trip with
        // rerouted equal to 1. A null preferredOf result is stored as an empty string, which
        // preferredSignatureFor maps back to null.
        prefs.upsert(
            RoutePreferenceEntity(
                odFingerprint = od,
                preferredSignature = PreferenceLogic.preferredOf(updated) ?: "",
                chosenCounts = PreferenceLogic.encodeCounts(updated),
                totalTrips = (cur?.totalTrips ?: 0) + 1,
                detourCount = (cur?.detourCount ?: 0) + (if (trip.rerouted == 1) 1 else 0),
                lastUsedAt = trip.startedAt,
            )
        )
    }

    /** Record that the driver followed a detour — strengthens the detour route. */
    suspend fun recordDetour(odFingerprint: String, detourSignature: String) {
        if (odFingerprint.isBlank() || detourSignature.isBlank()) return
        val cur = prefs.byOd(odFingerprint)
        val counts = PreferenceLogic.decodeCounts(cur?.chosenCounts)
        val updated = PreferenceLogic.bump(counts, detourSignature)
        // Unlike recordTrip, totalTrips is carried over unchanged and lastUsedAt uses the wall
        // clock, so a detour adds count weight without counting as a trip.
        prefs.upsert(
            RoutePreferenceEntity(
                odFingerprint = odFingerprint,
                preferredSignature = PreferenceLogic.preferredOf(updated) ?: "",
                chosenCounts = PreferenceLogic.encodeCounts(updated),
                totalTrips = cur?.totalTrips ?: 0,
                detourCount = (cur?.detourCount ?: 0) + 1,
                lastUsedAt = System.currentTimeMillis(),
            )
        )
    }

    // ---------- Driving profile ----------

    suspend fun recordTelemetry(row: TripTelemetryEntity): Long = telemetry.insert(row)

    /** Re-derive the latent driving profile from recent trips (on-device). */
    suspend fun drivingProfile(limit: Int = 200): DrivingProfile {
        // The limit is passed to the DAO to cap how many rows feed the profile.
        val samples = telemetry.recent(limit).map {
            TelemetrySample(
                distanceKm = it.distanceKm,
                avgSpeedKmh = it.avgSpeedKmh,
                maxSpeedKmh = it.maxSpeedKmh,
                harshAccelCount = it.harshAccelCount,
                harshBrakeCount = it.harshBrakeCount,
                highwayKm = it.highwayKm,
                urbanKm = it.urbanKm,
                isDay = it.isDay == 1,
            )
        }
        return DrivingProfile.aggregate(samples)
    }

    suspend fun tripCount(): Int = trips.count()

    suspend fun resetAll() {
        // The three clears run one after another, so if one throws, the later tables are not
        // cleared.
        trips.clear(); prefs.clear(); telemetry.clear()
    }
}
