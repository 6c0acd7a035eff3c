package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.SavedPlace
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(app: Application) : AndroidViewModel(app) {
    private val c: AppContainer = getApplication<NavApp>().container

    private val _state = MutableStateFlow(UiState())
    /**
     * This runs after _state is declared. Property initializers and init blocks run in source
     * order, so moving it above _state would touch _state before it exists.
     */
    init {
        loadRecents()
        refreshSaved()
    }

    fun searchThisArea(center: LatLng) {
        val s = _state.value
        // A blank query with no category gives nothing to search for, so the call does nothing.
        if (s.query.isBlank() && s.category == null) {
            return
        }
        search(center)
    }

    fun pinSave(label: String) {
        val p = _state.value.pin ?: return
        // The pin is cleared before the save starts. A second call then returns early instead of
        // saving twice, and a failed save does not restore the pin.
        _state.update { it.copy(pin = null) }
        viewModelScope.launch {
            runCatching { c.placesRepository.save(SavedPlace(0, label, p.name, p.lat, p.lon)) }
                .onSuccess { refreshSaved() }
                .onFailure { showError("Save failed", it) }
        }
    }

    /** Save the currently chosen destination under the given label. */
    fun saveDestination(label: String) {
        val d = _state.value.destination
        if (d == null) {
            flash("Pick a place to save first")
            return
        }
        // Unlike pinSave, the destination stays set after saving.
        viewModelScope.launch {
            runCatching { c.placesRepository.save(SavedPlace(0, label, d.name, d.lat, d.lon)) }
                .onSuccess { refreshSaved() }
                .onFailure { showError("Save failed", it) }
        }
    }

    /** One-tap route to a saved place: set it as destination and clear results and route. */
    fun useSaved(place: SavedPlace) {
        // Setting route to null drops any route to the previous destination.
        _state.update {
            it.copy(
                results = emptyList(),
                destination = Poi(
                    id = "saved:${place.id}",
                    name = place.name,
                    category = "",
                    address = null,
                    lat = place.lat,
                    lon = place.lon,
                ),
                route = null,
            )
        }
    }

    fun deleteSaved(id: Long) = viewModelScope.launch {
        c.placesRepository.delete(id)
        refreshSaved()
    }

    private fun refreshSaved() = viewModelScope.launch {
        _state.update { it.copy(saved = c.placesRepository.saved()) }
    }

    private fun loadRecents() = viewModelScope.launch {
        _state.update { it.copy(recents = c.searchHistoryRepository.recent()) }
    }

    companion object
}
