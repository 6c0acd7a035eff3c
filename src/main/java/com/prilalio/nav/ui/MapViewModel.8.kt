package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.data.remote.PresenceSocket
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.learning.TelemetryAccumulator
import com.prilalio.nav.domain.model.Route
import com.prilalio.nav.domain.model.TrafficReport
import com.prilalio.nav.domain.model.TtsEngineInfo
import com.prilalio.nav.domain.model.TtsVoiceInfo
import com.prilalio.nav.domain.model.VoiceSettings
import com.prilalio.nav.ui.guidance.GuidanceEngine
import com.prilalio.nav.ui.guidance.TtsGuidanceEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(app: Application) : AndroidViewModel(app) {
    private val c: AppContainer = (app as TomTomNavApp).container
    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    private var presence: PresenceSocket? = null

    /**
     * Must be assigned before any guidance, voice or navigation call, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var guidance: GuidanceEngine

    // ----- Presence -----
    fun feedPresence(lat: Double, lon: Double, bearing: Double, speedKph: Double) {
        // Without a socket this is a no-op, so fixes arriving before a connection or after
        // stopPresence are dropped.
        val p = presence ?: return
        p.location(lat, lon, bearing, speedKph)
        // The subscription is re-centred on every fix, so the watched area follows the vehicle
        // with a fixed radius of 5000.0.
        p.subscribe(lat, lon, 5000.0)
    }

    fun stopPresence() {
        presence?.close()
        presence = null
        _state.update { it.copy(presencePeers = emptyList()) }
    }

    private fun onLiveReport(rep: TrafficReport) {
        // Reports with a NaN coordinate are ignored, since they cannot be placed on the map.
        if (rep.lat.isNaN() || rep.lon.isNaN()) return
        // De-duplicated by id: a report already in the list is neither added again nor replaced.
        _state.update { s ->
            if (s.incidents.none { it.id == rep.id }) s.copy(incidents = s.incidents + rep) else s
        }
    }

    // ----- Reporting -----
    // Agree / Dismiss on an incident report: sends a verdict and drops it from the local list.
    fun confirmReport(id: Long, deviceHash: String) =
        viewModelScope.launch {
            c.trafficRepository.confirmReport(id, deviceHash)
            // Runs only after the repository call returns; if that call throws, the coroutine ends
            // and the incident stays listed.
            _state.update { s ->
                s.copy(incidents = s.incidents.filterNot { it.id == id })
            }
        }

    fun dismissReport(id: Long, deviceHash: String) =
        viewModelScope.launch {
            c.trafficRepository.rejectReport(id, deviceHash)
            _state.update { s ->
                s.copy(incidents = s.incidents.filterNot { it.id == id })
            }
        }

    fun startGuidance() {
        val r = _state.value.selectedRouteData
        val steps = r?.steps
        if (r == null || steps == null) { flash("Route first"); return }
        guidance.start(steps)
        // navIndex -1 with navTotal 0 means no active guidance; starting always begins at step 0.
        _state.update { it.copy(navActive = true, navIndex = 0, navTotal = steps.size) }
    }

    fun advanceGuidance() {
        guidance.advance()
        _state.update { it.copy(navIndex = guidance.currentIndex) }
    }

    fun stopGuidance() {
        guidance.stop()
        _state.update { it.copy(navActive = false, navIndex = -1, navTotal = 0) }
    }

    fun toggleMute() {
        // MutableStateFlow.update may rerun its lambda on contention, so setMuted can be called
        // more than once, always with the new value.
        _state.update { it.copy(voiceMuted = !it.voiceMuted).also { s -> guidance.setMuted(s.voiceMuted) } }
    }

    // ----- Voice settings -----
    /** Voice settings from the TTS engine, else the persisted ones. */
    fun currentVoiceSettings(): VoiceSettings =
        (guidance as? TtsGuidanceEngine)?.voiceSettings() ?: c.voicePreferences.settings

    /** Installed text-to-speech voices on this device (for the picker). */
    fun voiceOptions(): List<TtsVoiceInfo> =
        (guidance as? TtsGuidanceEngine)?.availableVoices() ?: emptyList()

    /** Installed text-to-speech engines on this device (for the picker). */
    fun engineOptions(): List<TtsEngineInfo> =
        (guidance as? TtsGuidanceEngine)?.availableEngines() ?: emptyList()

    fun updateVoiceSettings(s: VoiceSettings) {
        // Persisted even without a TTS engine, so currentVoiceSettings still returns these values
        // through its fallback.
        c.voicePreferences.settings = s
        (guidance as? TtsGuidanceEngine)?.applySettings(s)
        _state.update { it.copy(voiceSettingsOpen = false) }
    }

    /** Speaks a short sample with the current settings. Returns false without a TTS engine. */
    fun previewVoice(): Boolean =
        (guidance as? TtsGuidanceEngine)?.preview() ?: false

    // ----- i18n -----
    /** Sets the display language tag in the UI state. */
    fun setLanguage(tag: String) {
        _state.update { it.copy(languageTag = tag) }
    }


    fun beginNavigation() {
        val r = _state.value.selectedRouteData ?: return flash("Route first")
        resetArrival()
        startGuidanceSession(r)
        beginTripCapture(r)
        _state.update { it.copy(screen = Screen.NAV) }
    }

    fun endNavigation() {
        guidance.stop(); resetArrival(); closeTripCapture()
        _state.update { it.copy(screen = Screen.ROUTE, navActive = false, navIndex = -1, navTotal = 0) }
    }

    // ----- Post-drive capture -----
    // While a guided drive runs, record the driver's chosen route, any detour, and the
    // route's distance and duration. tripStartedAt stays 0 when origin or destination is unset.
    private var tripStartedAt = 0L
    private var tripRerouted = false
    private var tripDetourSig: String = ""        // signature of a detour route, if any
    private var tripDistanceKm = 0.0
    private var tripDurationMin = 0.0
    private var tripMode = ""
    private var tripChosenSig = ""
    private var tripOd = ""
    private var tripOriginLabel = ""
    private var tripDestLabel = ""
    private var tripAlternatives = 0
    private lateinit var telemetryAcc: TelemetryAccumulator

    private fun beginTripCapture(route: Route) {
        val s = _state.value
        val o = s.origin
        val d = s.destination
        // A zero start time marks the drive as not captured; the other trip fields keep the
        // previous drive's values.
        if (o == null || d == null) { tripStartedAt = 0L; return }
        tripOd = PreferenceLogic.odFingerprint(o.lat, o.lon, d.lat, d.lon)
        tripOriginLabel = o.name
        tripDestLabel = d.name
        tripChosenSig = PreferenceLogic.routeSignature(route)
        // Counts as a single route when no plan is present.
        tripAlternatives = s.routePlan?.routes?.size ?: 1
        tripMode = s.routeMode
        tripDistanceKm = route.distanceKm
        tripDurationMin = route.durationMin
        tripRerouted = false; tripDetourSig = ""; telemetryAcc.reset()
        // Set last, so a non-zero start time means every trip field above already belongs to this
        // drive.
        tripStartedAt = System.currentTimeMillis()
    }

}
