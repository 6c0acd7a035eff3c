package com.prilalio.nav.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.local.TripEntity
import com.prilalio.nav.data.local.TripTelemetryEntity
import com.prilalio.nav.data.remote.PresenceSocket
import com.prilalio.nav.domain.arrival.ArrivalServices
import com.prilalio.nav.domain.learning.DrivingProfile
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.learning.TelemetryAccumulator
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.Route
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.nav.domain.model.TrafficReport
import com.prilalio.nav.domain.model.TtsEngineInfo
import com.prilalio.nav.domain.model.TtsVoiceInfo
import com.prilalio.nav.domain.model.VoiceSettings
import com.prilalio.nav.domain.traffic.NearbyTraffic
import com.prilalio.nav.ui.guidance.GuidanceEngine
import com.prilalio.nav.ui.guidance.NavProgress
import com.prilalio.nav.ui.guidance.TtsGuidanceEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MapViewModel(app: Application) : AndroidViewModel(app) {

    // App-scoped dependency container.
    internal val container = (app as PrilalioApp).container

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Spoken guidance (TTS).
    private val guidance: GuidanceEngine = TtsGuidanceEngine(app, container.voicePreferences)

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
        (guidance as? TtsGuidanceEngine)?.onVoiceUnavailable = {
            _state.update { it.copy(voiceUnavailable = true) }
        }
        viewModelScope.launch {
            // Load the region capabilities into the state.
            _state.update { it.copy(capabilities = container.capabilityRepository.capabilities("my")) }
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
        // With a route plan present, closing search returns to the route screen, not home; closing
        // the route screen itself returns home.
        _state.update {
            it.copy(
                screen = if (it.screen == Screen.SEARCH && it.routePlan != null) Screen.ROUTE else Screen.HOME,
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
            // The screen is left as it is: home's nearby and this-area searches show their results
            // there; a re-run recent search opens the search screen itself (useRecent).
            _state.update { it.copy(loading = true, queryError = null) }
            try {
                val r = container.searchRepository.search(query, near, category)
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

    fun pickResult(poi: Poi) {
        // Read before the update, which clears editingOrigin; this decides which endpoint the pick
        // fills.
        val wasOrigin = _state.value.editingOrigin
        _state.update {
            // Any route is cleared because an endpoint changed and the old route no longer matches
            // it.
            if (wasOrigin) it.copy(origin = poi, editingOrigin = false, screen = Screen.HOME, results = emptyList(), queryError = null, routePlan = null)
            else it.copy(destination = poi, screen = Screen.HOME, results = emptyList(), queryError = null, routePlan = null)
        }
        // Records the search under the typed query, or the place name when nothing was typed.
        viewModelScope.launch {
            container.searchHistoryRepository.record(_state.value.query.ifBlank { poi.name }, poi.name, poi.detail)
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
    fun setOrigin(poi: Poi) = _state.update { it.copy(origin = poi, routePlan = null) }

    /** Tap a POI on the map — sets it as origin while the origin is being edited, otherwise as destination. */
    fun setDestinationFromMapPoi(poi: Poi) {
        _state.update {
            // While editing the origin the screen is left as is; a destination pick returns to
            // HOME.
            if (it.editingOrigin) it.copy(origin = poi, editingOrigin = false, routePlan = null) else it.copy(destination = poi, screen = Screen.HOME, routePlan = null)
        }
        viewModelScope.launch {
            container.searchHistoryRepository.record(poi.name, poi.name, poi.detail)
            loadRecents()
        }
    }

    /** Sets the origin from a point picked on the map. */
    fun setOriginFromMap(lat: Double, lon: Double) {
        viewModelScope.launch { originFromMapWork(lat, lon) }
    }

    fun swap() {
        // Does nothing unless both endpoints are set.
        val origin = _state.value.origin ?: return
        val destination = _state.value.destination ?: return
        _state.update { it.copy(origin = destination, destination = origin, routePlan = null) }
    }

    fun setRouteMode(mode: String) {
        // Picking the current mode again keeps the existing route.
        if (_state.value.routeMode == mode) return
        _state.update { it.copy(routeMode = mode, routePlan = null) }
    }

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
            _state.update { it.copy(loading = true, message = null) }
            runCatching {
                // Traffic avoidance is requested only when the user wants it and the traffic
                // capability is present.
                container.routeRepository.route(
                    LatLng(from.lat, from.lon),
                    LatLng(to.lat, to.lon),
                    s.routeMode,
                    s.avoidTraffic && s.capabilities.traffic,
                    2,
                )
            }.onSuccess { plan ->
                val fastest = plan.routes.indices.minByOrNull { plan.routes[it].durationS } ?: 0
                val fp = PreferenceLogic.odFingerprint(from.lat, from.lon, to.lat, to.lon)
                val pref = container.learningRepository.preferredSignatureFor(fp)
                val usual = PreferenceLogic.selectIndexForPreference(plan.routes, pref, fastest)
                // This is -1 when no usual route matches the learned preference.
                val usualIdx = PreferenceLogic.usualIndex(plan.routes, pref) ?: -1
                _state.update {
                    it.copy(
                        loading = false, routePlan = plan, selectedRoute = usual,
                        usualRouteIndex = usualIdx, screen = Screen.ROUTE,
                    )
                }
            }.onFailure { t -> showError("Routing failed", t) }
        }
    }

    fun selectRoute(index: Int) {
        _state.update { it.copy(selectedRoute = index) }
        // While guidance is running, it restarts on the newly selected route's steps, or on an
        // empty list when that route has no data.
        if (_state.value.guidanceActive) guidance.start(_state.value.selectedRouteData?.steps ?: emptyList())
    }

    // ---- Bottom tabs & driving search -------------------------------------

    fun selectTab(tab: Tab) {
        _state.update { it.copy(selectedTab = tab) }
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
        val alertsCenter = DriveTabLogic.resolveAlertsCenter(
            trafficEnabled = s.capabilities.traffic,
            center = center,
            origin = s.origin?.let { LatLng(it.lat, it.lon) },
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
        alertsJob = viewModelScope.launch { loadAlertsFor(alertsCenter) }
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
                container.trafficRepository.activeReports(minLon, minLat, maxLon, maxLat)
            }.onSuccess { list -> _state.update { it.copy(incidents = list) } }
        }
    }

    fun loadNearbyTraffic(lat: Double, lon: Double) {
        val now = _state.value
        if (!now.capabilities.traffic || !now.trafficNearbyOn) {
            // Only update when there is something to clear, so no change is emitted needlessly.
            if (now.nearbyRoads.isNotEmpty() || now.selectedRoad != null) {
                _state.update {
                    it.copy(
                        nearbyRoads = emptyList(),
                        trafficSource = "",
                        selectedRoad = null,
                    )
                }
            }
            return
        }
        val t = System.currentTimeMillis()
        // Calls within 1500 ms of the last accepted one are dropped. The timestamp is stored
        // before the fetch, so a failed request still starts the wait.
        if (t - lastNearbyAt < NEARBY_THROTTLE_MS) return
        lastNearbyAt = t
        // Cancelling the earlier request stops an older reply from overwriting a newer batch.
        nearbyJob?.cancel()
        nearbyJob = viewModelScope.launch {
            runCatching { container.trafficRepository.nearbyTraffic(lat, lon, NearbyTraffic.RADIUS_M.toDouble()) }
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
                            trafficSource = src,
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
                it.copy(nearbyRoads = emptyList(), trafficSource = "", selectedRoad = null)
            }
        }
    }

    fun toggleTrafficNearby() = setTrafficNearby(!_state.value.trafficNearbyOn)

    fun selectRoad(id: Long) {
        val road = _state.value.nearbyRoads.firstOrNull { it.id == id } ?: return
        // Choosing a road closes the POI and pin panels.
        _state.update { it.copy(selectedRoad = road, poiCard = null, pin = null) }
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
                val poisNearby = container.searchRepository.search("", center, category).items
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
            val detail = runCatching { container.searchRepository.poiDetail(poi.lat, poi.lon) }.getOrNull()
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
            _state.update { it.copy(origin = poi, routePlan = null, poiCard = null) }
        }
    }
    fun cardSave(label: String) {
        _state.value.poiCard?.poi?.let { poi ->
            _state.update { it.copy(poiCard = null) }
            viewModelScope.launch {
                runCatching { container.placesRepository.save(SavedPlace(0L, label, poi.name, poi.lat, poi.lon)) }
                    .onSuccess { refreshSaved() }
                    .onFailure { showError("Save failed", it) }
            }
        }
    }

    // ── Dropped pin ──────────────────────────────────────────────────────
    fun dropPin(lat: Double, lon: Double) {
        _state.update { it.copy(poiCard = null, pin = PinAction(lat, lon, "Dropped pin")) }
        viewModelScope.launch {
            val name = runCatching { container.searchRepository.reverse(lat, lon)?.name }.getOrNull()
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
        _state.update { it.copy(origin = Poi("pin:%.5f,%.5f".format(p.lat, p.lon), p.name, "", null, p.lat, p.lon), routePlan = null) }
    }
    fun pinSetDestination() {
        val p = _state.value.pin ?: return
        val poi = Poi("pin:%.5f,%.5f".format(p.lat, p.lon), p.name, "", null, p.lat, p.lon)
        _state.update { it.copy(destination = poi, screen = Screen.HOME, routePlan = null) }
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
            runCatching { container.placesRepository.save(SavedPlace(0, label, p.name, p.lat, p.lon)) }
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
            runCatching { container.placesRepository.save(SavedPlace(0, label, d.name, d.lat, d.lon)) }
                .onSuccess { refreshSaved() }
                .onFailure { showError("Save failed", it) }
        }
    }

    /** One-tap route to a saved place: set it as destination and clear results and route. */
    fun useSaved(place: SavedPlace) {
        // Setting routePlan to null drops any route to the previous destination.
        _state.update {
            it.copy(
                results = emptyList(),
                destination = Poi(
                    id = "saved:${place.id}",
                    name = place.name,
                    category = "",
                    detail = "",
                    lat = place.lat,
                    lon = place.lon,
                ),
                routePlan = null,
            )
        }
    }

    fun deleteSaved(id: Long) = viewModelScope.launch {
        container.placesRepository.delete(id)
        refreshSaved()
    }

    private fun refreshSaved() = viewModelScope.launch {
        _state.update { it.copy(savedPlaces = container.placesRepository.saved()) }
    }

    private fun loadRecents() = viewModelScope.launch {
        _state.update { it.copy(recents = container.searchHistoryRepository.recent()) }
    }

    /** Recompute the learned driving profile and trip count. */
    fun refreshDrivingProfile() = viewModelScope.launch {
        val p = container.learningRepository.drivingProfile()
        val n = container.learningRepository.tripCount()
        _state.update { it.copy(drivingProfile = p, tripCount = n) }
    }

    /** Delete everything learned (trips + profile). */
    fun resetLearning() = viewModelScope.launch {
        container.learningRepository.resetAll()
        // Sets the empty values directly instead of re-reading the repository.
        _state.update { it.copy(drivingProfile = DrivingProfile.EMPTY, tripCount = 0, modelVersion = -1) }
    }

    /** Remove one search from history and refresh the panel. */
    fun deleteRecent(query: String) = viewModelScope.launch {
        container.searchHistoryRepository.delete(query)
        // Runs after the delete in the same coroutine, so the reload sees it.
        loadRecents()
    }

    /** Clear the whole search history and refresh the panel. */
    fun clearRecents() = viewModelScope.launch {
        container.searchHistoryRepository.clear()
        loadRecents()
    }

    /** Re-run a past query now. */
    fun useRecent(query: String, near: LatLng? = null) {
        // A null category makes the re-run a plain text search, even for a past category query.
        // Its results show on the search screen, also when it is re-run from home's Profile tab.
        _state.update { it.copy(query = query, category = null, screen = Screen.SEARCH) }
        search(near)
    }

    /** Search an amenity category, showing its label in the search box. */
    fun searchCategory(key: String, near: LatLng? = null) {
        // Show the friendly label, not the raw key. Unmapped keys fall back
        // to the key itself.
        val word = CATEGORY_LABELS[key] ?: key
        _state.update { it.copy(query = word, category = key) }
        search(near)
    }

    /** Records the nearby category key, echoes the label into the search box,
     *  and runs the category search. */
    fun selectNearbyCategory(key: String, near: LatLng?) {
        // Only nearbyCategory is set here; searchCategory then sets query and category and
        // leaves nearbyCategory as is.
        _state.update { it.copy(nearbyCategory = key) }
        searchCategory(key, near)
    }

    /** Disarm the nearby toggle: cancel a running search, then clear both category
     *  keys, the search text and the list in one atomic update. */
    fun clearNearby() {
        // Cancelled before the clear so a search still running cannot finish after it.
        searchJob?.cancel()
        // One update, so collectors never see the keys cleared while the text or results remain.
        _state.update { it.copy(nearbyCategory = null, query = "", results = emptyList(), category = null) }
    }

    /** Set the header word and run the category search. */
    fun loadNearby(key: String, near: LatLng?) {
        val word = CATEGORY_LABELS[key] ?: key
        _state.update { it.copy(query = word, category = key) }
        search(near)
    }

    fun report(rtype: String, lat: Double, lon: Double, deviceHash: String) {
        viewModelScope.launch {
            runCatching { container.trafficRepository.report(rtype, lat, lon, deviceHash) }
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
                baseUrl = container.gatewayUrl,
                onPeers = { users -> _state.update { it.copy(peers = users) } },
                onReport = { rep -> onLiveReport(rep) },
            )
        }
        // Runs on every call, also when the socket already existed.
        presence?.connect(deviceHash)
    }

    // ----- Presence -----
    fun feedPresence(lat: Double, lon: Double, bearing: Double, speedKph: Double) {
        // Without a socket this is a no-op, so fixes arriving before a connection or after
        // stopPresence are dropped.
        val p = presence ?: return
        p.location(lat, lon, bearing, speedKph)
        // The subscription is re-centred on every fix, so the watched area follows the vehicle
        // with a fixed radius of 5000.0.
        p.subscribe(lat, lon, PRESENCE_VIEW_RADIUS_M)
    }

    fun stopPresence() {
        presence?.close()
        presence = null
        _state.update { it.copy(peers = emptyList()) }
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
    // Agree / Dismiss on an incident report: sends a verdict and drops it from the local lists (the
    // map's incidents and the alerts).
    fun confirmReport(id: Long, deviceHash: String) =
        viewModelScope.launch {
            container.trafficRepository.confirmReport(id, deviceHash)
            // Runs only after the repository call returns; if that call throws, the coroutine ends
            // and the incident stays listed.
            _state.update { s ->
                s.copy(incidents = s.incidents.filterNot { it.id == id }, alerts = s.alerts.filterNot { it.id == id })
            }
        }

    fun dismissReport(id: Long, deviceHash: String) =
        viewModelScope.launch {
            container.trafficRepository.rejectReport(id, deviceHash)
            _state.update { s ->
                s.copy(incidents = s.incidents.filterNot { it.id == id }, alerts = s.alerts.filterNot { it.id == id })
            }
        }

    fun startGuidance() {
        val r = _state.value.selectedRouteData
        if (r == null) { flash("Route first"); return }
        // guidanceIndex -1 with guidanceTotal 0 means no active guidance; starting always begins at
        // step 0. The session hands the engine the maneuver points too, so the position feed still
        // measures the distance to each turn.
        startGuidanceSession(r)
    }

    fun advanceGuidance() {
        guidance.advance()
        _state.update { it.copy(guidanceIndex = guidance.currentIndex) }
    }

    fun stopGuidance() {
        guidance.stop()
        _state.update { it.copy(guidanceActive = false, guidanceIndex = -1, guidanceTotal = 0) }
    }

    fun toggleMute() {
        // MutableStateFlow.update may rerun its lambda on contention, so setMuted can be called
        // more than once, always with the new value.
        _state.update { it.copy(voiceMuted = !it.voiceMuted).also { s -> guidance.setMuted(s.voiceMuted) } }
    }

    // ----- Voice settings -----
    /** Voice settings from the TTS engine, else the persisted ones. */
    fun currentVoiceSettings(): VoiceSettings =
        (guidance as? TtsGuidanceEngine)?.voiceSettings() ?: container.voicePreferences.settings

    /** Installed text-to-speech voices on this device (for the picker). */
    fun voiceOptions(): List<TtsVoiceInfo> =
        (guidance as? TtsGuidanceEngine)?.availableVoices() ?: emptyList()

    /** Installed text-to-speech engines on this device (for the picker). */
    fun engineOptions(): List<TtsEngineInfo> =
        (guidance as? TtsGuidanceEngine)?.availableEngines() ?: emptyList()

    fun updateVoiceSettings(s: VoiceSettings) {
        // Persisted even without a TTS engine, so currentVoiceSettings still returns these values
        // through its fallback.
        container.voicePreferences.settings = s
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
        _state.update { it.copy(screen = Screen.ROUTE, guidanceActive = false, guidanceIndex = -1, guidanceTotal = 0) }
    }

    // ----- Post-drive capture -----
    // While a guided drive runs, record the driver's chosen route, any detour, and the
    // route's distance and duration. tripStartedAt stays 0 when origin or destination is unset.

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

    // Open-trip capture for route learning. The chosen route's signature, the trip
    // timestamps and the alternatives are recorded to the learning repository when
    // the trip closes.

    /**
     * Close the open trip and persist it, plus its telemetry.
     * No-op when no trip is open.
     */
    private fun closeTripCapture() {
        if (tripStartedAt == 0L) return
        val trip = TripEntity(
            odFingerprint = tripOd,
            originLabel = tripOriginLabel,
            destLabel = tripDestLabel,
            startedAt = tripStartedAt,
            endedAt = System.currentTimeMillis(),
            chosenSignature = tripChosenSig,
            chosenDistanceKm = tripDistanceKm,
            chosenDurationMin = tripDurationMin,
            alternativesCount = tripAlternatives,
            mode = tripMode,
            rerouted = if (tripRerouted) 1 else 0,
            detourSignature = tripDetourSig,
        )
        // Clearing the start time before anything else makes a repeated call a no-op, because the
        // guard above treats 0 as no open trip.
        tripStartedAt = 0L
        viewModelScope.launch { container.learningRepository.recordTrip(trip) }

        // Telemetry summary
        val driven = telemetryAcc.drivenMeters
        // Below 1 m of recorded driving the telemetry is treated as missing, and the planned route
        // distance is used instead.
        val km = if (driven > 1.0) driven / 1000.0 else tripDistanceKm
        // Uses wall-clock time, so 900000 ms between start and end gives 15.0 minutes, including
        // any stops.
        val min = (trip.endedAt - trip.startedAt) / 60000.0
        val tele = TripTelemetryEntity(
            odFingerprint = tripOd,
            startedAt = trip.startedAt,
            distanceKm = km,
            durationMin = min,
            avgSpeedKmh = telemetryAcc.avgSpeedKmh,
            maxSpeedKmh = telemetryAcc.maxSpeed,
            harshAccelCount = telemetryAcc.harshAccel,
            harshBrakeCount = telemetryAcc.harshBrake,
            highwayKm = telemetryAcc.highwayM / 1000.0,
            urbanKm = telemetryAcc.urbanM / 1000.0,
            isDay = if (isDaylight(trip.startedAt)) 1 else 0,
        )
        // Reset only after every accumulator value has been read into the telemetry entity above.
        telemetryAcc.reset()
        viewModelScope.launch { container.learningRepository.recordTelemetry(tele) }
    }

    private fun isDaylight(epochMs: Long): Boolean {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
        val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
        // Hours are in the device's default time zone; 17:59 counts as daylight, 18:00 does not.
        return h in 6..17
    }

    // -------------------------------------------------------------------------
    // Navigation + live re-routing
    // -------------------------------------------------------------------------

    /** Feed a GPS fix from guided navigation; returns progress for the banner. */
    fun onNavPosition(lat: Double, lon: Double, speedKmh: Double): NavProgress? {
        // Capture telemetry for learning
        telemetryAcc.addFix(lat, lon, speedKmh, System.currentTimeMillis())
        // Returns null unless the engine is a TtsGuidanceEngine; telemetry is recorded either way.
        // The highlighted step follows the steps the position feed passes.
        return (guidance as? TtsGuidanceEngine)?.onPosition(lat, lon, speedKmh)
            ?.also { p -> _state.update { it.copy(guidanceIndex = p.index) } }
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
            runCatching {
                container.routeRepository.route(
                    LatLng(lat, lon), LatLng(dest.lat, dest.lon),
                    "car",
                    s.avoidTraffic && s.capabilities.traffic,
                    0,
                )
            }.onSuccess { plan ->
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
                        viewModelScope.launch { recordDetour(od, sig) }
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
        _state.update { it.copy(guidanceActive = true, guidanceIndex = 0, guidanceTotal = route.steps.size) }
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
}
