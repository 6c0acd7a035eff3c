package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.ui.guidance.GuidanceEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {
    private var alertsJob: Job? = null
    private var incidentJob: Job? = null
    private val c = AppContainer.get(application)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val guidance = GuidanceEngine()

    companion object

    // ---- Navigation / routing ---------------------------------------------

    /** Plans routes between origin and destination and selects the preferred
     *  one; guidance is not started here. */
    fun route() {
        // The state is read once here, so the route uses the origin, destination and options as
        // they were at the call, even if they change while the request runs.
        val s = _state.value
        val from = s.origin ?: return flash("Set an origin first")
        val to = s.destination ?: return flash("Pick a destination first")
        viewModelScope.launch {
            _state.update { it.copy(routing = true, error = null) }
            runCatching {
                // Traffic avoidance is requested only when the user wants it and the traffic
                // capability is present.
                c.routeRepository.route(
                    LatLng(from.lat, from.lon),
                    LatLng(to.lat, to.lon),
                    s.routeMode,
                    s.avoidTraffic && s.capabilities.traffic,
                    2,
                )
            }.onSuccess { plan ->
                val fastest = plan.routes.indices.minByOrNull { plan.routes[it].durationS } ?: 0
                val fp = PreferenceLogic.odFingerprint(from.lat, from.lon, to.lat, to.lon)
                val pref = c.learningRepository.preferredSignatureFor(fp)
                val usual = PreferenceLogic.selectIndexForPreference(plan.routes, pref, fastest)
                // This is -1 when no usual route matches the learned preference.
                val usualIdx = PreferenceLogic.usualIndex(plan.routes, pref) ?: -1
                _state.update {
                    it.copy(
                        routing = false, routePlan = plan, selectedIndex = usual,
                        usualIndex = usualIdx, screen = Screen.ROUTE,
                    )
                }
            }.onFailure { t -> showError("Routing failed", t) }
        }
    }

    fun selectRoute(index: Int) {
        _state.update { it.copy(selectedIndex = index) }
        // While guidance is running, it restarts on the newly selected route's steps, or on an
        // empty list when that route has no data.
        if (_state.value.guidanceActive) guidance.start(_state.value.selectedRouteData?.steps ?: emptyList())
    }

    // ---- Bottom tabs & driving search -------------------------------------

    fun selectTab(tab: Tab) {
        _state.update { it.copy(tab = tab) }
        if (DriveTabLogic.shouldLoadAlerts(tab)) loadAlerts()
        if (TabSwitch.shouldRefreshSaved(tab)) { refreshSaved(); loadRecents() }
        if (tab == Tab.PROFILE) refreshDrivingProfile()
        // Re-run the active nearby search when its tab is shown again.
        if (TabSwitch.shouldLoadNearby(tab, _state.value.nearbyCategory != null)) {
            loadNearby(_state.value.nearbyCategory!!, null)
        }
    }

    /** Re-routes when both an origin and a destination are set. */
    fun resumeLastTrip() {
        if (_state.value.destination == null || _state.value.origin == null) return
        route()
    }

    /** Loads alerts around [center], or around the origin or destination when
     *  no center is given; clears them when no center can be resolved. */
    fun loadAlerts(center: LatLng? = null) {
        val s = _state.value
        val c0 = DriveTabLogic.resolveAlertsCenter(
            hasHwm = s.capabilities.traffic,
            centerOverride = center,
            primaryOrigin = s.origin?.let { LatLng(it.lat, it.lon) },
            destination = s.destination?.let { LatLng(it.lat, it.lon) },
        ) ?: run {
            _state.update {
                it.copy(
                    alerts = emptyList(),
                )
            }
            return
        }
        // Only the newest alerts load is kept, so an older, slower request cannot overwrite newer
        // results.
        alertsJob?.cancel()
        alertsJob = viewModelScope.launch { loadAlertsFor(c0) }
    }

    fun toggleTrafficOverlay() {
        _state.update {
            if (it.capabilities.traffic) {
                val on = !it.trafficOverlay
                // Turning the overlay off also clears incidents so stale markers are not kept.
                it.copy(trafficOverlay = on, incidents = if (on) it.incidents else emptyList())
            } else {
                // Without the traffic capability the toggle does nothing.
                it
            }
        }
    }

    fun enableTrafficOverlay() {
        _state.update {
            if (it.capabilities.traffic && !it.trafficOverlay) it.copy(trafficOverlay = true) else it
        }
    }

    fun loadIncidents(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double) {
        val s = _state.value
        // Nothing is fetched unless the overlay is on and traffic is supported.
        if (!s.trafficOverlay || !s.capabilities.traffic) return
        // Each call cancels the previous pending fetch, so a burst of viewport changes within 350
        // ms leads to one request for the last bounds.
        incidentJob?.cancel()
        incidentJob = viewModelScope.launch {
            // Debounce viewport changes before fetching.
            delay(350L)
            runCatching {
                c.trafficRepository.activeReports(minLon, minLat, maxLon, maxLat)
            }.onSuccess { list -> _state.update { it.copy(incidents = list) } }
        }
    }

}
