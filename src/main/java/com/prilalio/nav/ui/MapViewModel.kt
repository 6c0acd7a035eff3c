package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.remote.PresenceSocket
import com.prilalio.nav.domain.learning.TelemetryAccumulator
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.ui.guidance.GuidanceEngine
import com.prilalio.nav.ui.guidance.TtsGuidanceEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MapViewModel(app: Application) : AndroidViewModel(app) {

    // App-scoped dependency container.
    internal val c = (app as PrilalioApp).container

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Spoken guidance (TTS).
    private val guidance: GuidanceEngine = TtsGuidanceEngine(app, c.voicePreferences)

    // Cancellable background jobs.
    private var searchJob: Job? = null
    private var alertsJob: Job? = null
    private var incidentJob: Job? = null
    private var nearbyJob: Job? = null
    private var arrivalJob: Job? = null
    private var arrivalLoadedKey: String? = null

    private var lastNearbyAt = 0L

    companion object {
        // Minimum gap between nearby queries.
        private const val NEARBY_THROTTLE_MS = 1500L

        // Category tag → chip label.
        private val CATEGORY_LABELS = mapOf(
            "fuel" to "Fuel", "parking" to "Parking", "food" to "Food",
            "hotel" to "Hotels", "atm" to "ATM", "coffee" to "Coffee",
            "bank" to "Bank", "pharmacy" to "Pharmacy", "hospital" to "Hospital",
            "mosque" to "Mosque", "grocery" to "Grocery", "attraction" to "Attractions",
        )

        // Radius of the presence viewport, in metres.
        private const val PRESENCE_VIEW_RADIUS_M = 5000.0
    }

    // Presence channel client.
    private var presence: PresenceSocket? = null
    private var tripStartedAt: Long = 0L
    private var tripDistanceKm = 0.0
    private var tripDurationMin = 0.0
    private var tripRerouted = false

    init {
        // Flag a missing TTS voice so the UI can react to it.
        (guidance as? TtsGuidanceEngine)?.setOnVoiceUnavailable {
            _state.update { it.copy(voiceUnavailable = true) }
        }
        viewModelScope.launch {
            // Load the region capabilities into the state.
            _state.update { it.copy(capabilities = c.capabilityRepository.capabilities("my")) }
            // Load saved places and recents up front.
            refreshSaved()
            loadRecents()
        }
    }

    private var tripOd = ""
    private var tripOriginLabel = ""
    private var tripDestLabel = ""
    private var tripChosenSig = ""
    private var tripAlternatives = 1
    private var tripMode = "car"
    private var tripDetourSig = ""
    private val telemetryAcc = TelemetryAccumulator()

    // ── Search ───────────────────────────────────────────────────────────

    fun onQueryChanged(text: String) {
        // Typing non-blank text drops the selected category so the text is searched; clearing the
        // text keeps it.
        _state.update { it.copy(query = text, category = if (text.isBlank()) it.category else null) }
    }

    fun openSearch() {
        _state.update { it.copy(screen = Screen.SEARCH) }
    }

    fun closeSearch() {
        // With a route plan present, closing search returns to the route screen, not home.
        _state.update {
            it.copy(
                screen = if (it.routePlan != null) Screen.ROUTE else Screen.HOME,
            )
        }
    }

    fun search(near: LatLng? = null) {
        val s = _state.value
        // A selected category searches with an empty query; otherwise the search text is used.
        val category = s.category
        // A category takes precedence over typed text, e.g. category "fuel" with query "atm"
        // searches "" in "fuel".
        val query = if (category != null) "" else s.query.trim()
        // Nothing to search: return without touching state or starting a job.
        if (query.isEmpty() && category == null) return

        // Only the latest search may write results, so any one still running is cancelled first.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _state.update { it.copy(screen = Screen.SEARCH, loading = true, queryError = null) }
            try {
                val r = c.searchRepository.search(query, near, category)
                // Checked after the suspend call so that a search cancelled by a newer search,
                // clearResults or resetSearch cannot overwrite state that has moved on.
                if (isActive) {
                    _state.update {
                        it.copy(
                            loading = false,
                            results = r.items,
                            attribution = r.attribution,
                            queryError = if (r.items.isEmpty()) "No results" else null,
                        )
                    }
                }
            } catch (t: Throwable) {
                // Cancellation also lands here because Throwable is caught; isActive is false
                // then, so no error is shown for a superseded search.
                if (isActive) {
                    showError("Search failed", t)
                }
            }
        }
    }

    fun clearResults() {
        // Query and category are kept, unlike resetSearch.
        searchJob?.cancel()
        _state.update { it.copy(results = emptyList(), attribution = null, loading = false) }
    }

    fun resetSearch() {
        searchJob?.cancel()
        _state.update {
            it.copy(query = "", results = emptyList(), attribution = null, category = null, loading = false)
        }
    }
}
