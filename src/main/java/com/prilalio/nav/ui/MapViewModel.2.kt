package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.model.Poi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {
    private val c = AppContainer(application)

    private val _state = MutableStateFlow(UiState())
    fun pickResult(poi: Poi) {
        // Read before the update, which clears editingOrigin; this decides which endpoint the pick
        // fills.
        val wasOrigin = _state.value.editingOrigin
        _state.update {
            // Any route is cleared because an endpoint changed and the old route no longer matches
            // it.
            if (wasOrigin) it.copy(origin = poi, editingOrigin = false, screen = Screen.HOME, results = emptyList(), searchError = null, route = null)
            else it.copy(destination = poi, screen = Screen.HOME, results = emptyList(), searchError = null, route = null)
        }
        // Records the search under the typed query, or the place name when nothing was typed.
        viewModelScope.launch {
            c.searchHistoryRepository.record(_state.value.query.ifBlank { poi.name }, poi.name, poi.detail)
            loadRecents()
        }
    }

    /** Opens the search screen to edit the origin. */
    fun beginEditOrigin() = _state.update {
        it.copy(screen = Screen.SEARCH, editingOrigin = true)
    }

    /** Opens the search screen to edit the destination. */
    fun beginEditDestination() = _state.update {
        it.copy(screen = Screen.SEARCH, editingOrigin = false)
    }

    /** Toggles avoiding traffic and routes again when a route can be computed. */
    fun setAvoidTraffic(value: Boolean) {
        // An unchanged value returns early, so no needless reroute happens.
        if (_state.value.avoidTraffic == value) return
        _state.update {
            it.copy(
                avoidTraffic = value,
            )
        }
        // Checked after the update, so routing sees the new avoidTraffic value.
        if (_state.value.canRoute) route()
    }

    /** Uses the device location as origin when no origin is set yet. */
    fun setOriginFromCurrentLocation(name: String, lat: Double, lon: Double) {
        // An origin already set is never replaced, so later location fixes are ignored.
        if (_state.value.origin != null) return
        _state.update {
            it.copy(origin = Poi("current", name, "", null, lat, lon))
        }
    }
    fun setOrigin(poi: Poi) = _state.update { it.copy(origin = poi, route = null) }

    /** Tap a POI on the map — sets it as origin while the origin is being edited, otherwise as destination. */
    fun setDestinationFromMapPoi(poi: Poi) {
        _state.update {
            // While editing the origin the screen is left as is; a destination pick returns to
            // HOME.
            if (it.editingOrigin) it.copy(origin = poi, editingOrigin = false, route = null) else it.copy(destination = poi, screen = Screen.HOME, route = null)
        }
        viewModelScope.launch {
            c.searchHistoryRepository.record(poi.name, poi.name, poi.detail)
            loadRecents()
        }
    }

    /** Sets the origin from a point picked on the map. */
    fun setOriginFromMap(lat: Double, lon: Double) {
        viewModelScope.launch { originFromMapWork(lat, lon, this@MapViewModel) }
    }

    fun swap() {
        // Does nothing unless both endpoints are set.
        val origin = _state.value.origin ?: return
        val destination = _state.value.destination ?: return
        _state.update { it.copy(origin = destination, destination = origin, route = null) }
    }

    fun setRouteMode(mode: String) {
        // Picking the current mode again keeps the existing route.
        if (_state.value.routeMode == mode) return
        _state.update { it.copy(routeMode = mode, route = null) }
    }

}
