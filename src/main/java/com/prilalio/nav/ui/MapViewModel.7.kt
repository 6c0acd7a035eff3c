package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.data.remote.PresenceSocket
import com.prilalio.nav.di.AppContainer
import com.prilalio.nav.domain.learning.DrivingProfile
import com.prilalio.nav.domain.model.LatLng
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Throws ClassCastException unless the Application is PrilalioApp.
     */
    private val c: AppContainer = (application as PrilalioApp).c

    private val _state = MutableStateFlow(UiState())

    /** Recompute the learned driving profile and trip count. */
    fun refreshDrivingProfile() = viewModelScope.launch {
        val p = c.learningRepository.drivingProfile()
        val n = c.learningRepository.tripCount()
        _state.update { it.copy(drivingProfile = p, tripCount = n) }
    }

    /** Delete everything learned (trips + profile). */
    fun resetLearning() = viewModelScope.launch {
        c.learningRepository.resetAll()
        // Sets the empty values directly instead of re-reading the repository.
        _state.update { it.copy(drivingProfile = DrivingProfile.EMPTY, tripCount = 0, modelVersion = -1) }
    }

    /** Remove one search from history and refresh the panel. */
    fun deleteRecent(query: String) = viewModelScope.launch {
        c.searchHistoryRepository.delete(query)
        // Runs after the delete in the same coroutine, so the reload sees it.
        loadRecents()
    }

    /** Clear the whole search history and refresh the panel. */
    fun clearRecents() = viewModelScope.launch {
        c.searchHistoryRepository.clear()
        loadRecents()
    }

    /** Re-run a past query now. */
    fun useRecent(query: String, near: LatLng? = null) {
        // A null category makes the re-run a plain text search, even for a past category query.
        _state.update { it.copy(search = query, searchCategory = null) }
        search(near)
    }

    /** Search an amenity category, showing its label in the search box. */
    fun searchCategory(key: String, near: LatLng? = null) {
        // Show the friendly label, not the raw key. Unmapped keys fall back
        // to the key itself.
        val word = CATEGORY_LABELS[key] ?: key
        _state.update { it.copy(search = word, searchCategory = key) }
        search(near)
    }

    /** Records the nearby category key, echoes the label into the search box,
     *  and runs the category search. */
    fun selectNearbyCategory(key: String, near: LatLng?) {
        // Only nearbyCategory is set here; searchCategory then sets search and searchCategory and
        // leaves nearbyCategory as is.
        _state.update { it.copy(nearbyCategory = key) }
        searchCategory(key, near)
    }

    /** Disarm the nearby toggle: cancel a running search, then clear both category
     *  keys, the search text and the list in one atomic update. */
    fun clearNearby() {
        // Cancelled before the clear so a search still running cannot finish after it.
        searchJob?.cancel()
        // One update, so collectors never see the keys cleared while the text or cards remain.
        _state.update { it.copy(nearbyCategory = null, search = "", cards = emptyList(), searchCategory = null) }
    }

    /** Set the header word and run the category search. */
    fun loadNearby(key: String, near: LatLng?) {
        val word = CATEGORY_LABELS[key] ?: key
        _state.update { it.copy(search = word, searchCategory = key) }
        search(near)
    }

    fun report(rtype: String, lat: Double, lon: Double, deviceHash: String) {
        viewModelScope.launch {
            runCatching { c.trafficRepository.report(rtype, lat, lon, deviceHash) }
                .onSuccess { flash("Reported $rtype — thank you!") }
                .onFailure { showError("Report failed", it) }
        }
    }

    /** Join the live presence feed for this device. */
    fun startPresence(deviceHash: String) {
        // A blank hash leaves presence untouched.
        if (deviceHash.isBlank()) return
        // One socket per view model; later calls reuse it.
        if (presence == null) {
            presence = PresenceSocket(
                onPeers = { users -> _state.update { it.copy(livePeers = users) } },
                onReport = { rep -> onLiveReport(rep) },
            )
        }
        // Runs on every call, also when the socket already existed.
        presence?.connect(deviceHash)
    }

    private var presence: PresenceSocket? = null

    private var searchJob: Job? = null

    companion object
}
