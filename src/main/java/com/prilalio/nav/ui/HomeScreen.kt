/*
 * Builds the home screen from one inflated binding and joins its buttons, tabs and map to the view
 * model held by MainActivity. The activity calls render with each new state, onTick once a second,
 * onFix with each usable fix, and forwards its lifecycle steps, which this class passes on to the
 * MapView. The map arrives asynchronously, so a fix or a state that comes before it is kept in
 * pendingFix and last and replayed when getMapAsync delivers it. render compares each state with
 * the previous one and rebuilds a list only when its data changed. Until the first fix has placed
 * the camera, camera-idle events neither set the activity's map centre nor load incidents.
 */
package com.prilalio.nav.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.prilalio.nav.AccountActivity
import com.prilalio.nav.GpsMonitor
import com.prilalio.nav.LicensesActivity
import com.prilalio.nav.MainActivity
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.R
import com.prilalio.nav.SettingsActivity
import com.prilalio.nav.databinding.ActivityMainBinding
import com.prilalio.nav.databinding.ItemCategoryBinding
import com.prilalio.nav.databinding.ItemRowBinding
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.RoadStatus
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.nav.domain.model.TrafficReport
import com.prilalio.nav.domain.traffic.NearbyTraffic
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.geometry.LatLng as MapPoint

/**
 * HOME (activity_main): the map with its buttons and cards, the home panel (Go, Alerts, Nearby,
 * Frequent), and the Nearby, Messages, Ride and Profile tabs, each view joined to the call its
 * name implies.
 */
class HomeScreen(private val activity: MainActivity) : ScreenView {

    /**
     * Inflated once, at construction; root is what MainActivity hands to setContentView, so each
     * new HomeScreen brings a fresh view tree.
     */
    private val b = ActivityMainBinding.inflate(activity.layoutInflater)
    private val vm = activity.vm

    /**
     * MainActivity swaps layouts only when the new state's screen is missing from this set, so
     * only HOME keeps this view.
     */
    override val screens = setOf(Screen.HOME)
    override val root: View get() = b.root

    /**
     * Taps on places and roads in the map layer go straight to the view model's card and road
     * selection.
     */
    private val mapLayer = MapLayer(activity, onPlace = vm::openPoiCard, onRoad = vm::selectRoad)
    private var map: MapLibreMap? = null

    /** False until the camera has been put somewhere (the first fix): before that its centre means nothing. */
    private var placed = false
    /**
     * A fix that came before getMapAsync delivered the map; the map callback replays it, so the
     * camera still lands on the first fix.
     */
    private var pendingFix: Location? = null
    /**
     * Whether the home panel is slid down to its peek; only the drag handle flips it.
     */
    private var collapsed = false
    /**
     * The last state rendered: replayed onto the map when it arrives late, and passed to the
     * render steps as the previous state for their change checks.
     */
    private var last: UiState? = null

    /**
     * The order matches the tabs added in wireHomePanel, so a tab's position indexes its section;
     * position 1 is Alerts.
     */
    private val sections get() = listOf(b.sectionGo, b.sectionAlerts, b.sectionNearby, b.sectionFrequent)

    /**
     * Only place rows react; other row kinds are ignored. Switching to HOME after opening the card
     * matters because renderMap hides the cards on every other tab.
     */
    private val nearbyAdapter = SearchRowsAdapter(onClick = { row ->
        if (row is SearchRow.Place) {
            vm.openPoiCard(row.poi)
            vm.selectTab(Tab.HOME)
        }
    })

    init {
        // A null bundle means no map state is restored on recreation; the camera is placed by the
        // first fix instead.
        b.mapView.onCreate(null)
        // This callback can run after init returns and after render or onFix have already been
        // called, which is why the pending fix and the last state are replayed at its end.
        b.mapView.getMapAsync { m ->
            map = m
            mapLayer.attach(m)
            // While the origin is being edited a long press sets it; otherwise it drops a pin.
            // Returning true consumes the press.
            m.addOnMapLongClickListener { p ->
                if (vm.state.value.editingOrigin) vm.setOriginFromMap(p.latitude, p.longitude)
                else vm.dropPin(p.latitude, p.longitude)
                true
            }
            m.addOnCameraIdleListener { cameraIdle(m) }
            // Now that map is set, onFix moves the camera and marks it placed instead of storing
            // the fix again.
            pendingFix?.let { onFix(it) }
            last?.let { mapLayer.render(m, it) }
        }
        wireMap()
        wireHomePanel()
        wireNearby()
        wireProfile()
        // One tick at construction, so the GPS chip shows a status before the activity's first
        // tick arrives.
        onTick()
    }

    // ── Wiring ──────────────────────────────────────────────────────────

    private fun wireMap() {
        b.searchPill.setOnClickListener { vm.openSearch() }
        b.fabLayers.setOnClickListener { LayersSheet.show(activity, vm) }
        b.fabLocate.setOnClickListener {
            // With no usable fix the button shows the searching note and leaves the camera where
            // it is.
            val fix = GpsMonitor.currentFix(activity) ?: return@setOnClickListener activity.note(R.string.gps_status_searching)
            map?.animateCamera(CameraUpdateFactory.newLatLng(MapPoint(fix.latitude, fix.longitude)))
        }
        b.fabTraffic.setOnClickListener { vm.toggleTrafficOverlay() }
        // Does nothing until the camera has gone idle after being placed, since mapCenter stays
        // null until then.
        b.btnSearchArea.setOnClickListener { activity.mapCenter?.let(vm::searchThisArea) }

        b.btnPinOrigin.setOnClickListener { vm.pinSetOrigin() }
        b.btnPinDest.setOnClickListener { vm.pinSetDestination() }
        b.btnPinSave.setOnClickListener { activity.askLabel(vm::pinSave) }
        b.btnPinClose.setOnClickListener { vm.dismissPin() }
        b.btnPoiRoute.setOnClickListener { vm.cardRouteHere() }
        b.btnPoiOrigin.setOnClickListener { vm.cardSetOrigin() }
        b.btnPoiSave.setOnClickListener { activity.askLabel(vm::cardSave) }
        b.btnPoiClose.setOnClickListener { vm.dismissPoiCard() }
        b.btnRoadClose.setOnClickListener { vm.dismissRoad() }

        // Maps the item id back to its tab through TAB_ITEMS, so every nav item needs an entry
        // there. Selecting only when the tab differs stops a loop, since renderTabs sets
        // selectedItemId from the state and that can fire this listener again.
        b.bottomNav.setOnItemSelectedListener { item ->
            val tab = TAB_ITEMS.entries.first { it.value == item.itemId }.key
            if (tab != vm.state.value.selectedTab) vm.selectTab(tab)
            true
        }
    }

    private fun wireHomePanel() {
        // The tabs are added in the same order as sections, and before the listener is attached.
        for (title in listOf(R.string.home_tab_go, R.string.home_tab_alerts, R.string.home_tab_nearby, R.string.home_tab_frequent)) {
            b.homeTabs.addTab(b.homeTabs.newTab().setText(title))
        }
        b.homeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                sections.forEachIndexed { i, v -> v.visibility = if (i == tab.position) View.VISIBLE else View.GONE }
                // Opening Alerts loads alerts around the map centre, which is still null before
                // the camera has been placed.
                if (tab.position == 1) vm.loadAlerts(activity.mapCenter)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first tab added is selected before the listener exists, so its section is shown here
        // by hand.
        sections.forEachIndexed { i, v -> v.visibility = if (i == 0) View.VISIBLE else View.GONE }
        b.homeDragHandle.setOnClickListener {
            collapsed = !collapsed
            // The peek is the panel's height without its scroll area, the part left visible when
            // collapsed; e.g. a 600 px panel with a 450 px scroll area gives a 150 px peek, and
            // HomeSheetGeometry turns height and peek into the slide.
            val peek = b.panelHome.height - b.homeScroll.height
            b.panelHome.translationY =
                if (collapsed) HomeSheetGeometry.collapsedTranslationY(b.panelHome.height, peek).toFloat() else 0f
        }

        // Go
        for ((tile, mode) in listOf(b.tileDrive to "car", b.tileCycle to "cycle", b.tileWalk to "walk")) {
            tile.setOnClickListener {
                // The mode is set first, so the search that opens next starts with it.
                vm.setRouteMode(mode)
                vm.openSearch()
            }
        }
        // Uses a saved place labelled with this string when there is one, otherwise opens search.
        b.chipHome.setOnClickListener { useSavedOrSearch(R.string.home) }
        b.chipWork.setOnClickListener { useSavedOrSearch(R.string.work) }
        b.btnResumeGo.setOnClickListener { vm.resumeLastTrip() }

        // Alerts
        b.btnReportAccident.setOnClickListener { report("accident") }
        b.btnReportClosure.setOnClickListener { report("closure") }
        b.btnReportHazard.setOnClickListener { report("hazard") }

        // Nearby
        val tiles = listOf(b.tileAtm to "atm", b.tileFood to "food", b.tileFuel to "fuel", b.tileHotel to "hotel", b.tileParking to "parking")
        for ((tile, key) in tiles) {
            tile.setOnClickListener {
                // The tab first: showing it re-runs a previous category without a centre.
                vm.selectTab(Tab.NEARBY)
                vm.selectNearbyCategory(key, centre())
            }
        }
        b.tileNearby.setOnClickListener { vm.selectTab(Tab.NEARBY) }
        b.btnRideSetDestination.setOnClickListener { vm.beginEditDestination() }
    }

    private fun wireNearby() {
        // Categories are laid out GRID_COLUMNS per row, and the last row may hold fewer: eight
        // categories give rows of 3, 3 and 2.
        for (rowCats in NearbyLogic.categories().chunked(GRID_COLUMNS)) {
            val row = LinearLayout(activity)
            b.nearbyGrid.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            for (cat in rowCats) {
                ItemCategoryBinding.inflate(activity.layoutInflater, row, true).root.apply {
                    setText(cat.labelRes)
                    setIconResource(cat.iconRes)
                    setOnClickListener { vm.selectNearbyCategory(cat.key, centre()) }
                }
            }
        }
        b.nearbyResults.layoutManager = LinearLayoutManager(activity)
        b.nearbyResults.adapter = nearbyAdapter
        // renderNearby shows the grid again whenever the state's nearby category is null.
        b.btnNearbyBack.setOnClickListener { vm.clearNearby() }
        b.btnShowOnMap.setOnClickListener { vm.selectTab(Tab.HOME) }
    }

    private fun wireProfile() {
        b.accountCard.setOnClickListener { activity.startActivity(Intent(activity, AccountActivity::class.java)) }
        b.btnResetLearning.setOnClickListener { vm.resetLearning() }
        b.btnClearRecents.setOnClickListener { vm.clearRecents() }
        b.btnProfileSettings.setOnClickListener { activity.startActivity(Intent(activity, SettingsActivity::class.java)) }
        b.btnProfileVoice.setOnClickListener { VoiceSheet.show(activity, vm) }
        b.btnProfileLicenses.setOnClickListener { activity.startActivity(Intent(activity, LicensesActivity::class.java)) }
    }

    // ── Actions ─────────────────────────────────────────────────────────

    private fun fix(): LatLng? = GpsMonitor.currentFix(activity)?.let { LatLng(it.latitude, it.longitude) }

    /** Where "near here" is: the map centre, else the fix, else the origin. */
    private fun centre(): LatLng? =
        NearbyLogic.resolveCenter(activity.mapCenter, fix(), vm.state.value.origin?.let { LatLng(it.lat, it.lon) })

    private fun report(type: String) {
        // Reports prefer the GPS fix over the map centre, the reverse of centre(); with neither, a
        // note is shown and nothing is sent.
        val at = fix() ?: activity.mapCenter ?: return activity.note(R.string.nearby_no_location)
        vm.report(type, at.lat, at.lon, activity.deviceHash)
    }

    private fun savedLabelled(@StringRes label: Int): SavedPlace? {
        val name = activity.getString(label)
        // Matched case-insensitively against the label's text in the current language, so "home"
        // matches "Home"; a place labelled in another language does not match.
        return vm.state.value.savedPlaces.firstOrNull { it.label.equals(name, ignoreCase = true) }
    }

    private fun useSavedOrSearch(@StringRes label: Int) {
        val place = savedLabelled(label)
        if (place != null) vm.useSaved(place) else vm.openSearch()
    }

    private fun cameraIdle(m: MapLibreMap) {
        // Before the first fix places the camera, its target means nothing, so idle events are
        // ignored.
        if (!placed) return
        val t = m.cameraPosition.target ?: return
        activity.mapCenter = LatLng(t.latitude, t.longitude)
        // Incidents load for the visible bounds, passed as west, south, east, north.
        val bb = m.projection.visibleRegion.latLngBounds
        vm.loadIncidents(bb.lonWest, bb.latSouth, bb.lonEast, bb.latNorth)
    }

    // ── Ticks and lifecycle ─────────────────────────────────────────────

    override fun onTick() {
        // The status picks both the chip's text and its tint; accuracy, when known, is added
        // through the format string.
        val status = GpsMonitor.status(activity)
        val label = activity.getString(
            when (status) {
                GpsMonitor.Status.ACTIVE -> R.string.gps_status_active
                GpsMonitor.Status.WEAK -> R.string.gps_status_weak
                GpsMonitor.Status.SEARCHING -> R.string.gps_status_searching
                GpsMonitor.Status.LOCATION_OFF -> R.string.gps_status_off
                GpsMonitor.Status.NO_PERMISSION -> R.string.gps_status_no_permission
            },
        )
        val accuracy = GpsMonitor.accuracyMeters(activity)
        b.gpsChipText.text = if (accuracy != null) activity.getString(R.string.gps_status_accuracy, label, accuracy) else label
        val tint = when (status) {
            GpsMonitor.Status.ACTIVE -> R.color.speed_ok
            GpsMonitor.Status.WEAK -> R.color.speed_near
            GpsMonitor.Status.SEARCHING -> R.color.speed_neutral
            else -> R.color.speed_over
        }
        b.gpsChipIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, tint))
    }

    /** The first fix places the camera on it. */
    override fun onFix(fix: Location) {
        // Only the first fix moves the camera; later fixes leave the user's panning alone. placed
        // is set before the move, so the idle event after it records the centre.
        if (placed) return
        val m = map ?: run { pendingFix = fix; return }
        placed = true
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(MapPoint(fix.latitude, fix.longitude), START_ZOOM))
    }

    override fun onStart() = b.mapView.onStart()
    override fun onResume() {
        b.mapView.onResume()
        // Back from the account screen, the sign-in may have changed, and its sync may have brought
        // saved places and recent searches down to the Profile lists.
        renderAccount()
        // Selecting the tab already shown hands it to the view model again, for the reason given
        // above.
        if (vm.state.value.selectedTab == Tab.PROFILE) vm.selectTab(Tab.PROFILE)
    }
    override fun onPause() = b.mapView.onPause()
    override fun onStop() = b.mapView.onStop()
    override fun onDestroy() = b.mapView.onDestroy()

    // ── Rendering ───────────────────────────────────────────────────────

    override fun render(s: UiState) {
        // prev is null on the first render, so every change check below is true and everything
        // draws once.
        val prev = last
        last = s
        // Skipped while the map is missing; the getMapAsync callback renders the last state then.
        map?.let { mapLayer.render(it, s) }
        renderTabs(s, prev)
        renderMap(s, prev)
        renderGo(s)
        // Lists are rebuilt only when their data changed, since each rebuild removes and
        // re-inflates every row.
        if (s.alerts != prev?.alerts) renderAlerts(s.alerts)
        if (s.savedPlaces != prev?.savedPlaces) renderSaved(s.savedPlaces)
        if (s.recents != prev?.recents) renderRecents(s)
        renderNearby(s, prev)
        renderDriving(s)
    }

    private fun renderTabs(s: UiState, prev: UiState?) {
        val itemId = TAB_ITEMS.getValue(s.selectedTab)
        // Set only when different, because setting selectedItemId can fire the nav listener.
        if (b.bottomNav.selectedItemId != itemId) b.bottomNav.selectedItemId = itemId
        val panels = mapOf(Tab.HOME to b.panelHome, Tab.NEARBY to b.panelNearby, Tab.MESSAGE to b.panelMessage, Tab.RIDE to b.panelRide, Tab.PROFILE to b.panelProfile)
        panels.forEach { (tab, panel) -> panel.visible(tab == s.selectedTab) }
        b.mapContainer.visible(TabSwitch.showsMap(s.selectedTab))
        b.fabColumn.visible(TabSwitch.showsMap(s.selectedTab))
        // The account card is refreshed when the Profile tab is entered, not on every render.
        if (s.selectedTab == Tab.PROFILE && prev?.selectedTab != Tab.PROFILE) renderAccount()
    }

    private fun renderMap(s: UiState, prev: UiState?) {
        val onHome = s.selectedTab == Tab.HOME
        // The search-this-area button shows only while there is a query or a category to search
        // again.
        b.btnSearchArea.visible(s.query.isNotBlank() || s.category != null)
        b.fabTraffic.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(activity, if (s.trafficOverlay) R.color.route_blue else R.color.light_surface),
        )
        b.fabTraffic.contentDescription = activity.getString(if (s.trafficOverlay) R.string.traffic_tile_on else R.string.traffic_tile_off)
        // Incidents load on camera idle; when the overlay is turned on, they load for the view now.
        if (s.trafficOverlay && prev?.trafficOverlay == false) map?.let { cameraIdle(it) }

        val pin = s.pin
        // The cards stay in the state across tabs but show only on HOME.
        b.pinCard.visible(onHome && pin != null)
        if (pin != null) b.pinTitle.text = pin.name

        val card = s.poiCard
        b.poiCard.visible(onHome && card != null)
        if (card != null) {
            b.poiTitle.text = card.poi.name
            b.poiSubtitle.text = SearchPresentation.placeSubtitle(card.poi.category, card.poi.detail)
            b.poiAddress.show(card.detail?.address)
            b.poiHours.show(card.detail?.openingHours)
            // A phone number is preferred over a website.
            b.poiContact.show(card.detail?.phone ?: card.detail?.website)
        }

        val road = s.selectedRoad
        b.roadCard.visible(onHome && road != null)
        if (road != null) renderRoad(road)
    }

    private fun renderRoad(road: RoadStatus) {
        // A blank name falls back to the road class.
        b.roadTitle.text = road.name.ifBlank { road.roadClass }
        b.roadSubtitle.text = "${NearbyTraffic.labelFor(road.congestion)} · ${NearbyTraffic.compassLabel(road.dirBearing)}"
        b.roadSpeed.text = road.currentKph?.let { activity.getString(R.string.traffic_summary, it.toInt()) }
            ?: activity.getString(R.string.no_live_data)
        b.roadSampleBadge.visible(road.isSample)
        b.roadLaneStrip.removeAllViews()
        // Without lane data the strip holds a single text and no lane is marked best.
        if (road.lanes.isEmpty()) {
            b.roadLaneStrip.addView(TextView(activity).apply { setText(R.string.nearby_no_lane_data) })
            return
        }
        // Lanes are drawn in index order, each equally wide (zero width, weight 1) with gap pixels
        // on each side: 2 dp, e.g. 6 px at density 3. The cell whose index equals this value gets
        // the best-lane label.
        val best = NearbyTraffic.recommendedIndex(road.lanes)
        val gap = (2 * activity.resources.displayMetrics.density).toInt()
        for (lane in road.lanes.sortedBy { it.index }) {
            val cell = TextView(activity).apply {
                setBackgroundColor(Color.parseColor(NearbyTraffic.colorFor(lane.congestion)))
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                if (lane.index == best) setText(R.string.nearby_best_lane)
            }
            b.roadLaneStrip.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { setMargins(gap, 0, gap, 0) })
        }
    }

    private fun renderGo(s: UiState) {
        b.driveOrigin.text = s.origin?.let { activity.getString(R.string.origin_from, it.name) }
            ?: activity.getString(R.string.nearby_no_location)
        b.tileDrive.isChecked = s.routeMode == "car"
        b.tileCycle.isChecked = s.routeMode == "cycle"
        b.tileWalk.isChecked = s.routeMode == "walk"
        val dest = s.destination
        // The card's visibility follows canRoute; its text is set only when there is a
        // destination, so without one the previous text remains.
        b.resumeCard.visible(s.canRoute)
        if (dest != null) b.resumeDest.text = activity.getString(R.string.to_destination, dest.name)
    }

    private fun renderAlerts(alerts: List<TrafficReport>) {
        b.alertsSummary.text = activity.getString(R.string.alerts_count, alerts.size)
        b.alertsEmpty.visible(alerts.isEmpty())
        b.alertsContainer.removeAllViews()
        for (a in alerts) {
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(
                TextView(activity).apply { setText(reportLabel(a.type)) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            // Each alert gets yes and no buttons that send the alert's id with this install's
            // device hash.
            row.addView(button(R.string.presence_yes) { vm.confirmReport(a.id, activity.deviceHash) })
            row.addView(button(R.string.presence_no) { vm.dismissReport(a.id, activity.deviceHash) })
            b.alertsContainer.addView(row)
        }
    }

    private fun renderSaved(saved: List<SavedPlace>) {
        b.savedContainer.removeAllViews()
        b.frequentContainer.removeAllViews()
        b.savedEmpty.visible(saved.isEmpty())
        // Each saved place appears twice: in the saved list, where a long press deletes it, and in
        // the frequent list, tap only.
        for (place in saved) {
            row(b.savedContainer, R.drawable.ic_star, place.label, place.name, { vm.useSaved(place) }) { vm.deleteSaved(place.id) }
            row(b.frequentContainer, R.drawable.ic_star, place.label, place.name, { vm.useSaved(place) })
        }
        if (saved.isEmpty()) b.frequentContainer.addView(TextView(activity).apply { setText(R.string.no_saved_yet) })
    }

    private fun renderRecents(s: UiState) {
        b.recentContainer.removeAllViews()
        b.recentEmpty.visible(s.recents.isEmpty())
        b.btnClearRecents.visible(s.recents.isNotEmpty())
        for (r in s.recents) {
            // The subtitle falls back to the query when the compact address is blank; a tap reruns
            // the query around the current centre.
            row(b.recentContainer, R.drawable.ic_search, r.name, SearchPresentation.compactAddress(r.detail).ifBlank { r.query },
                { vm.useRecent(r.query, centre()) }) { vm.deleteRecent(r.query) }
        }
    }

    private fun renderNearby(s: UiState, prev: UiState?) {
        val cat = s.nearbyCategory
        // A category key with no known entry shows the raw key as its label.
        val label = NearbyLogic.categories().firstOrNull { it.key == cat }?.let { activity.getString(it.labelRes) } ?: cat
        b.nearbyGridHeader.text = if (label == null) activity.getString(R.string.choose_category)
        else activity.getString(R.string.nearby_results_for, label)
        b.nearbyGrid.visible(cat == null)
        b.btnNearbyBack.visible(cat != null)
        b.btnShowOnMap.visible(cat != null && s.results.isNotEmpty())
        b.nearbyResults.visible(cat != null)
        // The status line shows only while loading or after an error, reading the loading text or
        // the empty text.
        b.nearbyStatus.visible(cat != null && (s.loading || s.queryError != null))
        b.nearbyStatus.setText(if (s.loading) R.string.nearby_subtitle else R.string.nearby_empty)
        // When prev is null the first test is already true, so prev.nearbyCategory is only read
        // when a previous state exists.
        if (s.results != prev?.results || cat != prev.nearbyCategory) {
            nearbyAdapter.submit(if (cat == null) emptyList() else s.results.map { SearchRow.Place(it, null) })
        }
    }

    private fun renderDriving(s: UiState) {
        val p = s.drivingProfile
        // With no trips the summary is replaced by the no-data text.
        b.drivingStats.text = if (s.tripCount == 0) activity.getString(R.string.driving_no_data)
        else activity.getString(R.string.driving_summary, s.tripCount, p.totalKm, p.avgSpeedKmh)
        b.drivingStyle.text = p.styleLabel
    }

    private fun renderAccount() {
        // The account is read from the app container, not the state, so it refreshes only when
        // onResume and renderTabs call this.
        val repo = (activity.application as PrilalioApp).container.accountRepository
        if (repo.isSignedIn()) {
            b.accountTitle.text = repo.displayName()?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.account_signed_in)
            b.accountBody.text = activity.getString(R.string.profile_signed_in_body, repo.email().orEmpty())
        } else {
            b.accountTitle.setText(R.string.profile_not_signed_in)
            b.accountBody.setText(R.string.profile_signed_out_body)
        }
    }

    // ── Small helpers ───────────────────────────────────────────────────

    private fun reportLabel(type: String) = when (type) {
        "accident" -> R.string.report_accident
        "closure" -> R.string.report_closure
        "congestion" -> R.string.report_congestion
        else -> R.string.report_hazard
    }

    /**
     * The outlined look is applied through the style attribute passed to the constructor.
     */
    private fun button(@StringRes text: Int, onClick: () -> Unit) =
        MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            setText(text)
            setOnClickListener { onClick() }
        }

    /** A row of item_row in [box]: a tap runs [onTap], a long-press [onLongPress] when given. */
    private fun row(box: LinearLayout, icon: Int, title: String, subtitle: String, onTap: () -> Unit, onLongPress: (() -> Unit)? = null) {
        val r = ItemRowBinding.inflate(activity.layoutInflater, box, true)
        r.rowIcon.setImageResource(icon)
        r.rowTitle.text = title
        r.rowSubtitle.text = subtitle
        r.root.setOnClickListener { onTap() }
        if (onLongPress != null) {
            r.root.setOnLongClickListener {
                onLongPress()
                true
            }
        }
    }

    private companion object {
        /**
         * Every tab needs an entry: renderTabs uses getValue, which throws on a missing key, and
         * the nav listener searches these values.
         */
        val TAB_ITEMS = mapOf(
            Tab.HOME to R.id.tabHome, Tab.NEARBY to R.id.tabNearby, Tab.MESSAGE to R.id.tabMessage,
            Tab.RIDE to R.id.tabRide, Tab.PROFILE to R.id.tabProfile,
        )
        const val GRID_COLUMNS = 3
        const val START_ZOOM = 14.0
    }
}
