package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.data.local.TripEntity
import com.prilalio.nav.data.local.TripTelemetryEntity
import com.prilalio.nav.data.remote.PresenceSocket
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.learning.TelemetryAccumulator
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Route
import com.prilalio.nav.ui.guidance.GuidanceEngine
import com.prilalio.nav.ui.guidance.NavProgress
import com.prilalio.nav.ui.guidance.TtsGuidanceEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {
    private val c: AppContainer = (application as PrilalioApp).container

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val guidance: GuidanceEngine =
        TtsGuidanceEngine(application) { if (it.isNotEmpty()) flash(it) }

    // Open-trip capture for route learning. The chosen route's signature, the trip
    // timestamps and the alternatives are recorded to the learning repository when
    // the trip closes.
    private var tripStartedAt: Long = 0L
    private var tripOd: String = ""
    private var tripOriginLabel: String = ""
    private var tripDestLabel: String = ""
    private var tripChosenSig: String = ""
    private var tripDistanceKm: Double = 0.0
    private var tripDurationMin: Double = 0.0
    private var tripAlternatives: Int = 0
    private var tripMode: String = ""
    private var tripRerouted: Boolean = false
    private var tripDetourSig: String = ""

    /**
     * Close the open trip and persist it, plus its telemetry.
     * No-op when no trip is open.
     */
    private fun closeTripCapture() {
        if (tripStartedAt == 0L) return
        val trip = TripEntity(
            originPlace = tripOd,
            originLabel = tripOriginLabel,
            destLabel = tripDestLabel,
            startedAt = tripStartedAt,
            endedAt = System.currentTimeMillis(),
            chosenRouteSig = tripChosenSig,
            distanceKm = tripDistanceKm,
            durationMin = tripDurationMin,
            alternatives = tripAlternatives,
            routeMode = tripMode,
            rerouted = if (tripRerouted) 1 else 0,
            detourRouteSig = tripDetourSig,
        )
        // Clearing the start time before anything else makes a repeated call a no-op, because the
        // guard above treats 0 as no open trip.
        tripStartedAt = 0L
        viewModelScope.launch { c.learningRepository.recordTrip(trip) }

        // Telemetry summary
        val driven = telemetryAcc.drivenMeters
        // Below 1 m of recorded driving the telemetry is treated as missing, and the planned route
        // distance is used instead.
        val km = if (driven > 1.0) driven / 1000.0 else tripDistanceKm
        // Uses wall-clock time, so 900000 ms between start and end gives 15.0 minutes, including
        // any stops.
        val min = (trip.endedAt - trip.startedAt) / 60000.0
        val tele = TripTelemetryEntity(
            originPlace = tripOd,
            startedAt = trip.startedAt,
            distanceKm = km,
            durationMin = min,
            avgSpeedKmh = telemetryAcc.avgSpeedKmh,
            maxSpeedKmh = telemetryAcc.maxSpeed,
            harshAccel = telemetryAcc.harshAccel,
            harshBrake = telemetryAcc.harshBrake,
            highwayKm = telemetryAcc.highwayM / 1000.0,
            urbanKm = telemetryAcc.urbanM / 1000.0,
            isDaylight = if (isDaylight(trip.startedAt)) 1 else 0,
        )
        // Reset only after every accumulator value has been read into the telemetry entity above.
        telemetryAcc.reset()
        viewModelScope.launch { c.learningRepository.recordTelemetry(tele) }
    }

    /** Averages and peak values for the current trip. */
    private val telemetryAcc = TelemetryAccumulator()

    private fun isDaylight(epochMs: Long): Boolean {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
        val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
        // Hours are in the device's default time zone; 17:59 counts as daylight, 18:00 does not.
        return h in 6..17
    }

    // -------------------------------------------------------------------------
    // Navigation + live re-routing
    // -------------------------------------------------------------------------

    private var presence: PresenceSocket? = null

    /** Feed a GPS fix from guided navigation; returns progress for the banner. */
    fun onNavPosition(lat: Double, lon: Double, speedKmh: Double): NavProgress? {
        // Capture telemetry for learning
        telemetryAcc.addFix(lat, lon, speedKmh, System.currentTimeMillis())
        // Returns null unless the engine is a TtsGuidanceEngine; telemetry is recorded either way.
        return (guidance as? TtsGuidanceEngine)?.onPosition(lat, lon, speedKmh)
    }

    /** Auto re-plan from the given position to the current destination. */
    fun rerouteFrom(lat: Double, lon: Double) {
        // One state snapshot is read, so destination, traffic and capability flags stay consistent
        // for this request.
        val s = _state.value
        val dest = s.destination ?: return
        // No reroute is started while another load is in progress.
        if (s.loading) return
        viewModelScope.launch {
            val win = runCatching {
                c.routeRepository.route(
                    LatLng(lat, lon), LatLng(dest.lat, dest.lon),
                    "car",
                    s.avoidTraffic && s.capabilities.traffic,
                    0,
                )
            }
            win.onSuccess { plan ->
                val route = plan.routes.firstOrNull() ?: return@launch
                // Index 0 matches the first route handed to guidance below.
                _state.update { it.copy(routePlan = plan, selectedRoute = 0) }
                startGuidanceSession(route)
                // Log the reroute in the open trip diary.
                if (tripStartedAt != 0L) {
                    tripRerouted = true
                    tripDetourSig = PreferenceLogic.routeSignature(route)
                    // The values are read into locals here because the trip fields can be reset or
                    // overwritten before the inner coroutine runs.
                    val od = tripOd
                    val sig = tripDetourSig
                    // A reroute is recorded only when the trip has an origin key.
                    if (od.isNotBlank()) {
                        viewModelScope.launch { c.learningRepository.recordReroute(od, sig) }
                    }
                }
            }
            // Failures are silent; the driver keeps their current route.
        }
    }

    /** Begin guided navigation over a route's steps. */
    private fun startGuidanceSession(route: Route) {
        val maneuverPoints = maneuverPoints(route)
        (guidance as? TtsGuidanceEngine)?.start(route.steps, maneuverPoints)
            ?: guidance.start(route.steps)
        _state.update { it.copy(navigating = true, navStep = 0, navTotalSteps = route.steps.size) }
    }

    /**
     * Resolve each maneuver to a precise LatLng so guidance can measure real
     * road distance instead of straight-line. Uses a step's own point when it
     * has one and otherwise interpolates along the route geometry by the
     * accumulated step distance.
     */
    private fun maneuverPoints(route: Route): List<LatLng> {
        val coords = route.coordinates
        if (route.steps.isEmpty()) return emptyList()
        // Without geometry, use the steps' own maneuver points.
        if (coords.isEmpty()) return route.steps.mapNotNull { it.point }
        // Walk the polyline vertices by distance along the route.
        val out = ArrayList<LatLng>(route.steps.size)
        var acc = 0.0
        var segIdx = 0
        var segAccStart = 0.0
        for (step in route.steps) {
            val p = step.point
            if (p != null) {
                // Keep the accumulator consistent so following steps interpolate correctly.
                out.add(p); acc += step.distanceM; continue
            }
            // Advance segAccStart to find the vertex whose accumulated length
            // is up to `acc` (start of this step along the route).
            while (segIdx < coords.size - 1) {
                val seg = segmentM(coords[segIdx], coords[segIdx + 1])
                // Uses >=, so a step starting exactly at a vertex stays on the earlier segment
                // with t = 1.
                if (segAccStart + seg >= acc) break
                segAccStart += seg
                segIdx++
            }
            // Interpolate along the current segment to find the point at `acc`.
            val a = coords.getOrNull(segIdx) ?: coords.last()
            val b = coords.getOrNull(segIdx + 1) ?: a
            // Repeated vertices give zero length; the floor avoids dividing by zero.
            val segLen = segmentM(a, b).coerceAtLeast(1e-6)
            // Clamped so a step distance past the end of the geometry lands on the last vertex.
            val t = ((acc - segAccStart) / segLen).coerceIn(0.0, 1.0)
            // Coordinates are [lon, lat], so index 1 is latitude.
            val lat = a[1] + (b[1] - a[1]) * t
            val lon = a[0] + (b[0] - a[0]) * t
            out.add(LatLng(lat, lon))
            // Move accumulator past this step.
            acc += step.distanceM
        }
        return out
    }

    private fun segmentM(a: DoubleArray, b: DoubleArray): Double {
        // Haversine distance in metres between two [lon, lat] points.
        val R = 6_371_000.0
        val dLat = Math.toRadians(b[1] - a[1])
        val dLon = Math.toRadians(b[0] - a[0])
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // A 0.001° latitude step gives about 111 m.
        return 2 * R * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    private fun flash(msg: String) = _state.update { it.copy(message = msg) }
    /**
     * Clears loading so the UI leaves its busy state on failure.
     */
    private fun showError(prefix: String, t: Throwable) =
        _state.update { it.copy(loading = false, message = "$prefix: ${t.message}") }

    override fun onCleared() {
        (guidance as? TtsGuidanceEngine)?.shutdown()
        presence?.close(); presence = null
        super.onCleared()
    }

    companion object
}
