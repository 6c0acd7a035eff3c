package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.arrival.ArrivalServices
import com.prilalio.nav.domain.model.LatLng
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    lateinit var c: AppContainer

    private lateinit var _state: MutableStateFlow<UiState>

    private var arrivalJob: Job? = null
    private var arrivalLoadedKey: String? = null

    private var nearbyJob: Job? = null
    private var lastNearbyAt: Long = 0L

    fun loadNearbyTraffic(lat: Double, lon: Double) {
        val now = _state.value
        if (!now.capabilities.traffic || !now.trafficNearbyOn) {
            // Only update when there is something to clear, so no change is emitted needlessly.
            if (now.nearbyRoads.isNotEmpty() || now.selectedRoad != null) {
                _state.update {
                    it.copy(
                        nearbyRoads = emptyList(),
                        nearbySource = "",
                        selectedRoad = null,
                    )
                }
            }
            return
        }
        val t = System.currentTimeMillis()
        // Calls within 1500 ms of the last accepted one are dropped. The timestamp is stored
        // before the fetch, so a failed request still starts the wait.
        if (t - lastNearbyAt < 1_500L) return
        lastNearbyAt = t
        // Cancelling the earlier request stops an older reply from overwriting a newer batch.
        nearbyJob?.cancel()
        nearbyJob = viewModelScope.launch {
            runCatching { c.trafficRepository.nearbyTraffic(lat, lon, 2500.0) }
                .onSuccess { roads ->
                    val src = when {
                        // One sample road marks the whole batch as "sample", even if the others
                        // are live.
                        roads.any { it.isSample } -> "sample"
                        roads.isNotEmpty() -> "live"
                        else -> ""
                    }
                    _state.update {
                        // keep the panel bound to the road instance in the fresh batch
                        val sel = it.selectedRoad
                        it.copy(
                            nearbyRoads = roads,
                            nearbySource = src,
                            selectedRoad = sel?.let { s -> roads.firstOrNull { r -> r.id == s.id } },
                        )
                    }
                }
        }
    }

    fun setTrafficNearby(on: Boolean) {
        _state.update { it.copy(trafficNearbyOn = on) }
        if (!on) {
            nearbyJob?.cancel()
            _state.update {
                it.copy(nearbyRoads = emptyList(), nearbySource = "", selectedRoad = null)
            }
        }
    }

    fun toggleTrafficNearby() = setTrafficNearby(!_state.value.trafficNearbyOn)

    fun selectRoad(id: Long) {
        val road = _state.value.nearbyRoads.firstOrNull { it.id == id } ?: return
        // Choosing a road closes the POI and center-pick panels.
        _state.update { it.copy(selectedRoad = road, selectedPoi = null, centerPick = null) }
    }

    fun dismissRoad() = _state.update { it.copy(selectedRoad = null) }

    fun loadArrivalServices(center: LatLng, category: String) {
        // The center is rounded to 4 decimals (1.23456 becomes "1.2346"), so small moves with the
        // same category reuse the loaded result.
        val key = "%.4f,%.4f:%s".format(center.lat, center.lon, category)
        if (arrivalLoadedKey == key) return
        arrivalLoadedKey = key
        arrivalJob?.cancel()
        _state.update { it.copy(arrivalCategory = category, arrivalLoaded = false, arrivalEmpty = false) }
        arrivalJob = viewModelScope.launch {
            val spots = runCatching {
                val poisNearby = c.searchRepository.search("", center, category).items
                ArrivalServices.rank(poisNearby, center, ArrivalServices.radiusMeters(category))
            }.getOrDefault(emptyList())
            _state.update { it.copy(arrivalSpots = spots, arrivalLoaded = true, arrivalEmpty = spots.isEmpty()) }
        }
    }

    fun selectArrivalCategory(key: String) {
        if (!ArrivalServices.isSupported(key)) return
        val s = _state.value
        // While the same category is still loading, the key check in loadArrivalServices stops a
        // duplicate request.
        if (s.arrivalCategory == key && s.arrivalLoaded) return
        val dest = s.destination ?: return
        loadArrivalServices(LatLng(dest.lat, dest.lon), key)
    }

    fun resetArrival() {
        arrivalJob?.cancel()
        arrivalLoadedKey = null
        _state.update { it.copy(arrivalSpots = emptyList(), arrivalLoaded = false, arrivalEmpty = false) }
    }

    fun setMapMode(mode: MapMode) {
        _state.update { it.copy(mapMode = mode) }
    }

    /** Turns the 3D map view on or off. */
    fun setMap3d(on: Boolean) {
        _state.update { it.copy(map3d = on) }
    }

    /** Shows or hides the text labels on the map. */
    fun setLabelsVisible(on: Boolean) {
        _state.update { it.copy(labelsVisible = on) }
    }
}
