package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.SavedPlace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {
    private val c: AppContainer = (application as ComponentProvider).container
    private val _state = MutableStateFlow(
        UiState(capabilities = c.capabilities, savedLabels = SavedPlace.LABELS, sheet = null),
    )
    val state: StateFlow<UiState> = _state

    // ── Map-poi card ─────────────────────────────────────────────────────
    fun openPoiCard(poi: Poi) {
        // Opening a card clears the pin, and dropping a pin clears the card, so only one shows at
        // a time.
        _state.update { it.copy(poiCard = PoiCard(poi, null), pin = null) }
        // The card is already shown with a null detail, and without this capability it stays that
        // way.
        if (!_state.value.capabilities.poiDetail) return
        viewModelScope.launch {
            // A failed lookup leaves the card without detail.
            val detail = runCatching { c.searchRepository.poiDetail(poi.lat, poi.lon) }.getOrNull()
            // Only attach the detail if the card still shows the same poi
            _state.update {
                if (it.poiCard?.poi?.id == poi.id) it.copy(poiCard = PoiCard(poi, detail)) else it
            }
        }
    }
    fun dismissPoiCard() { _state.update { it.copy(poiCard = null) } }
    fun cardRouteHere() {
        _state.value.poiCard?.poi?.let { poi ->
            _state.update { it.copy(poiCard = null) }
            setDestinationFromMapPoi(poi)
        }
    }
    fun cardSetOrigin() {
        _state.value.poiCard?.poi?.let { poi ->
            _state.update { it.copy(origin = poi, route = null, poiCard = null) }
        }
    }
    fun cardSave(label: String) {
        _state.value.poiCard?.poi?.let { poi ->
            _state.update { it.copy(poiCard = null) }
            viewModelScope.launch {
                runCatching { c.placesRepository.save(SavedPlace(0L, label, poi.name, poi.lat, poi.lon)) }
                    .onSuccess { refreshSaved() }
                    .onFailure { showError("Save failed", it) }
            }
        }
    }

    // ── Dropped pin ──────────────────────────────────────────────────────
    fun dropPin(lat: Double, lon: Double) {
        _state.update { it.copy(poiCard = null, pin = PinAction(lat, lon, "Dropped pin")) }
        viewModelScope.launch {
            val name = runCatching { c.searchRepository.reverse(lat, lon)?.name }.getOrNull()
            // The pin may have been dismissed while the lookup ran; the state is then left
            // unchanged. A failed, null or blank lookup keeps the "Dropped pin" name.
            if (!name.isNullOrBlank()) _state.update { s -> s.pin?.let { s.copy(pin = it.copy(name = name)) } ?: s }
        }
    }
    fun dismissPin() { _state.update { it.copy(pin = null) } }
    fun pinSetOrigin() {
        val p = _state.value.pin ?: return
        // The id comes from coordinates rounded to five decimals, so 1.234567, 2.345678 gives
        // "pin:1.23457,2.34568". Repeated drops at the same spot share one id. The route is
        // cleared because the origin changed.
        _state.update { it.copy(origin = Poi("pin:%.5f,%.5f".format(p.lat, p.lon), p.name, "", null, p.lat, p.lon), route = null) }
    }
    fun pinSetDestination() {
        val p = _state.value.pin ?: return
        val poi = Poi("pin:%.5f,%.5f".format(p.lat, p.lon), p.name, "", null, p.lat, p.lon)
        _state.update { it.copy(destination = poi, screen = Screen.HOME) }
    }

}
