/*
 * Exercises the home screen end to end under Robolectric, tapping views and checking both what is
 * rendered and the values read from s. Each test begins with start(), which can post a GPS fix at
 * KLCC to the Host stub and then waits for the screen to settle. The helpers cover the bottom
 * tabs, the map, markers found by content description, the snackbar text and the latest dialog,
 * and each one idles the main looper so that posted UI work has run before anything is asserted.
 * Some tests go around the UI: they use the app container to sign in, sync or record search
 * history, and they read reports straight from the gateway stub.
 */
package com.prilalio.nav

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.SavedPlaceSync
import com.prilalio.nav.sync.OtherDevice
import com.prilalio.nav.ui.MapMode
import com.prilalio.nav.ui.Screen
import com.prilalio.nav.ui.Tab
import com.prilalio.stubs.host.Host
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The home screen through MainActivity, as a user taps it, against the gateway replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppScreenTest() {
    companion object {
        /**
         * The fix used by start(); several assertions compare origins, map centres and camera
         * targets against its coordinates.
         */
        val KLCC = LatLng(3.1579, 101.7117)
    }

    /** Starts the app with a fix at KLCC (or none) and waits until the home screen has settled. */
    private fun start(fix: Boolean = true) {
        if (fix) Host.gpsFix(KLCC.lat, KLCC.lon)
        launch()
        // Without a fix, the wait only needs traffic capability. With one, it also needs a map
        // centre and at least one nearby road, so tests that read markers or s.nearbyRoads start
        // from a filled list.
        await { s.capabilities.traffic && (!fix || (a.mapCenter != null && s.nearbyRoads.isNotEmpty())) }
    }

    private fun tab(item: Int) { v<BottomNavigationView>(R.id.bottomNav).selectedItemId = item; ShadowLooper.idleMainLooper() }
    /**
     * getMapAsync delivers its map on the main looper, so the looper is idled before returning.
     * The !! throws if the callback has still not run after that.
     */
    private fun map(): MapLibreMap { var m: MapLibreMap? = null; v<MapView>(R.id.mapView).getMapAsync { m = it }; ShadowLooper.idleMainLooper(); return m!! }
    /**
     * Markers are direct children of the MapView, matched on contentDescription; first throws
     * NoSuchElementException when no child carries the title.
     */
    private fun marker(title: String) = v<MapView>(R.id.mapView).children.first { it.contentDescription == title }
    /**
     * Gives null when no snackbar text view is in the hierarchy, so a missing snackbar fails an
     * equality check instead of throwing.
     */
    private fun snackbar() = a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    /**
     * which is one of the DialogInterface.BUTTON_* constants; the cast fails if the latest dialog
     * is not an AlertDialog.
     */
    private fun dialogButton(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); ShadowLooper.idleMainLooper() }
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById<View>(id)!!

    @Test
    fun startPlacesOriginAndMapAtTheFixAndShowsNearbyRoadsAndGps() {
        start()
        assertEquals(a.getString(R.string.origin_default), s.origin?.name)
        assertEquals(KLCC.lat, s.origin!!.lat, 1e-9)
        // The origin must equal the fix to 1e-9 degrees, while the map centre is only held to
        // 1e-6.
        assertEquals(KLCC.lat, a.mapCenter!!.lat, 1e-6)
        assertEquals(a.getString(R.string.origin_from, s.origin!!.name), text(R.id.driveOrigin))
        // The fix was posted without an accuracy, and the chip is expected to read it as 5 with
        // the active grade.
        assertEquals(a.getString(R.string.gps_status_accuracy, a.getString(R.string.gps_status_active), 5), text(R.id.gpsChipText))
        // isShown is true only if the marker and all of its ancestors are visible.
        s.nearbyRoads.forEach { assertTrue(marker(it.name).isShown) }
        // The device hash is made once and kept.
        val hash = a.deviceHash
        // The hash is 36 characters long and is the same value stored under device_hash in the
        // prilalio preferences.
        assertEquals(36, hash.length)
        assertEquals(hash, a.getSharedPreferences("prilalio", 0).getString("device_hash", null))
    }

    @Test
    fun withoutPermissionItAsksForLocationAndTheChipFollowsTheGrantAndTheFix() {
        start(fix = false)
        // With no fix at launch the activity is expected to have asked for fine location, and both
        // the chip and the origin line show the no-permission texts.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(a.getString(R.string.gps_status_no_permission), text(R.id.gpsChipText))
        assertEquals(a.getString(R.string.nearby_no_location), text(R.id.driveOrigin))
        // With neither fix nor map centre a report can't be placed.
        tap(R.id.btnReportHazard)
        assertEquals(a.getString(R.string.nearby_no_location), snackbar())

        // Granted, before any fix: searching, no origin.
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val asked = shadowOf(a).lastRequestedPermission
        // IntArray(n) holds n zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // Advances the looper's clock by one second and runs every task due within it, which
        // covers one location tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Pairing the two values lets a single assertion check that the chip reads searching and
        // that no origin has been set yet.
        assertEquals(a.getString(R.string.gps_status_searching) to null, text(R.id.gpsChipText) to s.origin)
        // Then a fix graded weak (over 35 m): the next tick takes it as the origin.
        Host.gpsFix(KLCC.lat, KLCC.lon, accuracy = 36f)
        await { s.origin != null }
        // A 36 m fix is graded weak, and the chip shows the accuracy as the whole number 36.
        assertEquals(a.getString(R.string.gps_status_accuracy, a.getString(R.string.gps_status_weak), 36), text(R.id.gpsChipText))

        // The next start, with a fix elsewhere given meanwhile, begins at that fix, not at this start's.
        stop()
        // The new fix is posted while the activity is stopped, so the relaunched screen's first
        // origin must come from MENARA and not KLCC.
        Host.gpsFix(SearchScreenTest.MENARA.lat, SearchScreenTest.MENARA.lon)
        launch()
        await { s.origin != null }
        assertEquals(SearchScreenTest.MENARA.lat, s.origin!!.lat, 1e-9)
    }

    @Test
    fun bottomTabsShowTheirPanelAndProfileLinksOpenTheirScreens() {
        start()
        tab(R.id.tabProfile)
        assertEquals(Tab.PROFILE, s.selectedTab)
        assertTrue(shown(R.id.panelProfile) && !shown(R.id.panelHome) && !shown(R.id.mapContainer) && !shown(R.id.fabColumn))
        assertEquals(a.getString(R.string.profile_not_signed_in), text(R.id.accountTitle))
        assertEquals(a.getString(R.string.driving_no_data), text(R.id.drivingStats))
        // nextStartedActivity removes the intent it returns from the queue, so each pass sees only
        // the activity started by its own tap.
        for ((button, screen) in listOf(R.id.accountCard to AccountActivity::class, R.id.btnProfileSettings to SettingsActivity::class, R.id.btnProfileLicenses to LicensesActivity::class)) {
            tap(button)
            assertEquals(screen.java.name, shadowOf(a).nextStartedActivity.component?.className)
        }
        // There a sign-in's sync brings another device's saved place down; back on Profile, it is listed.
        controller.pause().stop()
        // nanoTime gives a different address on each run, so the sign-up does not reuse an earlier
        // account.
        val email = "profile-${System.nanoTime()}@example.com"
        OtherDevice(email, "secret", signUp = true).push(places = listOf(SavedPlaceSync("p-work", "Work", "Menara", 3.16, 101.71, 1, false)))
        val c = (a.application as PrilalioApp).container
        // Sign-in must finish before sync runs; getOrThrow fails the test if sign-in returns a
        // failure.
        runBlocking { c.accountRepository.signIn(email, "secret").getOrThrow(); c.syncManager.sync() }
        controller.restart().start().resume()
        // The wait needs both the synced Work place in s.savedPlaces and the empty-list
        // placeholder hidden.
        await { s.savedPlaces.any { it.label == "Work" } && !shown(R.id.savedEmpty) }
        tab(R.id.tabMessage)
        assertTrue(shown(R.id.panelMessage) && !shown(R.id.panelProfile))
        tab(R.id.tabRide)
        tap(R.id.btnRideSetDestination)
        assertEquals(Screen.SEARCH, s.screen)
        // The Ride panel's destination button opens search for the destination, not for the
        // origin.
        assertTrue(!s.editingOrigin && shown(R.id.wizardInput))
        a.vm.closeSearch()
        assertTrue(shown(R.id.panelRide))
        tab(R.id.tabHome)
        assertTrue(shown(R.id.panelHome) && shown(R.id.mapContainer) && shown(R.id.fabColumn))
    }

    @Test
    fun searchPillAndModeTilesOpenSearchAndTheHandleFoldsThePanel() {
        start()
        tap(R.id.searchPill)
        assertEquals(Screen.SEARCH, s.screen)
        a.vm.closeSearch()
        tap(R.id.tileCycle)
        // The cycle tile sets the route mode and opens search in the same tap.
        assertEquals("cycle" to Screen.SEARCH, s.routeMode to s.screen)
        a.vm.closeSearch()
        // The looper is idled after closing so the tile's checked state is rendered before it is
        // read.
        ShadowLooper.idleMainLooper()
        assertTrue(v<com.google.android.material.button.MaterialButton>(R.id.tileCycle).isChecked)

        val panel = v<View>(R.id.panelHome)
        val scroll = v<View>(R.id.homeScroll)
        // The height must be above zero, or a fold to translationY equal to that height could not
        // be told apart from no fold.
        assertTrue(scroll.height > 0)
        tap(R.id.homeDragHandle)
        // The first tap moves the panel down by exactly the scroll area's height, and the second
        // returns it to 0.
        assertEquals(scroll.height.toFloat(), panel.translationY)
        tap(R.id.homeDragHandle)
        assertEquals(0f, panel.translationY)
    }

    @Test
    fun longPressDropsANamedPinWhoseCardSetsTheEndsAndSavesAsHome() {
        start()
        val mapView = v<MapView>(R.id.mapView)
        // The map is centred on the KLCC fix, so a long-press at the middle of the view lands
        // there, and the pin is named by a place lookup.
        mapView.performLongClick(mapView.width / 2f, mapView.height / 2f)
        await { s.pin?.name == "Petronas Twin Towers" }
        assertEquals(KLCC.lon, s.pin!!.lon, 1e-6)
        assertTrue(shown(R.id.pinCard))
        assertEquals("Petronas Twin Towers", text(R.id.pinTitle))
        assertTrue(marker("Petronas Twin Towers").isShown)

        tap(R.id.btnPinDest)
        assertEquals("Petronas Twin Towers", s.destination?.name)
        assertTrue(shown(R.id.resumeCard))
        assertEquals(a.getString(R.string.to_destination, "Petronas Twin Towers"), text(R.id.resumeDest))
        tap(R.id.btnPinSave)
        // In the save dialog the neutral button stores the place as Home, which the wait on the
        // home label confirms.
        dialogButton(DialogInterface.BUTTON_NEUTRAL)
        await { s.savedPlaces.any { it.label == a.getString(R.string.home) } }
        assertTrue(!shown(R.id.pinCard))

        // Home now goes to the saved place; Work, with none saved, opens the search.
        a.vm.clearNearby()
        tap(R.id.chipHome)
        // A saved place used as destination gets the id "saved:" followed by its own id; single()
        // also checks that exactly one place is saved.
        assertEquals("saved:${s.savedPlaces.single().id}", s.destination?.id)
        tap(R.id.chipWork)
        assertEquals(Screen.SEARCH, s.screen)
        a.vm.closeSearch()
        tap(R.id.btnResumeGo)
        // Go on the resume card opens the route screen, and the wait covers the plan arriving.
        await { s.screen == Screen.ROUTE && s.routePlan != null }

        // A pin dropped elsewhere and made the destination drops the route to the old one.
        tap(R.id.btnWizardBack)
        // The quarter point is away from the centre, so the lookup is expected to give a different
        // place; the wait skips the name "Dropped pin".
        mapView.performLongClick(mapView.width / 4f, mapView.height / 4f)
        await { s.pin != null && s.pin!!.name != "Dropped pin" }
        tap(R.id.btnPinDest)
        assertEquals(s.pin!!.name, s.destination?.name)
        // Making the new pin the destination clears the route planned for the old one.
        assertTrue(s.destination!!.name != "Petronas Twin Towers" && s.routePlan == null)
    }

    @Test
    fun reportsCarryTheFixAndDeviceAndAlertRowsAgreeOrDismiss() {
        start()
        tap(R.id.btnReportAccident)
        // A report shows a snackbar starting "Reported accident" and leaves s.message null.
        await { snackbar()?.startsWith("Reported accident") == true }
        assertEquals(null, s.message)
        // Ids 1 to 1000 are looked up and missing ones skipped. last picks the highest id whose
        // reporter is this device, so earlier reports from the same device are passed over.
        val mine = (1L..1000L).mapNotNull { Host.gateway.reports.get(it) }.last { it.reporter == a.deviceHash }
        assertEquals("accident", mine.type)
        assertEquals(KLCC.lat, mine.lat, 1e-9)

        val tabs = v<TabLayout>(R.id.homeTabs)
        // Tab 1 of homeTabs swaps the Go section for the alerts section.
        tabs.getTabAt(1)!!.select()
        await { s.alerts.any { it.id == mine.id } }
        assertTrue(shown(R.id.sectionAlerts) && !shown(R.id.sectionGo) && !shown(R.id.alertsEmpty))
        assertEquals(a.getString(R.string.alerts_count, s.alerts.size), text(R.id.alertsSummary))
        val rows = v<ViewGroup>(R.id.alertsContainer)
        // Rows are added in the same order as s.alerts, so the report's index in s.alerts is also
        // its child index.
        val row = rows.getChildAt(s.alerts.indexOfFirst { it.id == mine.id }) as ViewGroup
        assertEquals(a.getString(R.string.report_accident), (row.getChildAt(0) as TextView).text)
        val before = s.alerts.size
        tap(row.getChildAt(2)) // Dismiss
        await { s.alerts.size == before - 1 && rows.childCount == before - 1 }
        // A dismissal is sent to the gateway as a rejection carrying this device's hash.
        assertTrue(a.deviceHash in Host.gateway.reports.get(mine.id)!!.rejecters)
    }

    @Test
    fun nearbyTileListsPlacesNearTheCentreAndAResultOpensItsCardWithDetail() {
        start()
        tap(R.id.tileFuel)
        await { s.nearbyCategory == "fuel" && !s.loading && s.results.isNotEmpty() }
        assertEquals(Tab.NEARBY, s.selectedTab)
        assertTrue(s.results.all { it.category == "fuel" })
        assertEquals(a.getString(R.string.nearby_results_for, a.getString(R.string.cat_fuel)), text(R.id.nearbyGridHeader))
        assertTrue(!shown(R.id.nearbyGrid) && shown(R.id.btnNearbyBack))
        val list = v<RecyclerView>(R.id.nearbyResults)
        // A RecyclerView creates no view holders until it is measured and laid out. measure(0, 0)
        // passes UNSPECIFIED specs, and the 1000 by 2000 layout gives the first row room, so
        // findViewHolderForAdapterPosition(0) is not null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(s.results.size, list.adapter!!.itemCount)
        val first = s.results.first()
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        // Tapping a result switches back to the Home tab, where the POI card opens once its detail
        // has loaded.
        assertEquals(Tab.HOME, s.selectedTab)
        await { s.poiCard?.detail != null }
        assertTrue(shown(R.id.poiCard))
        assertEquals(first.name, text(R.id.poiTitle))
        assertEquals(s.poiCard!!.detail!!.address, text(R.id.poiAddress))
        // The same place's marker on the map opens the same card.
        tap(R.id.btnPoiClose)
        tap(marker(first.name))
        // Compared by equality, the marker's card holds the same POI as the list row that was
        // tapped.
        assertEquals(first, s.poiCard?.poi)
        tap(R.id.btnPoiRoute)
        assertEquals(first.name, s.destination?.name)

        // Search this area runs the category again around the map centre; Back clears it.
        assertTrue(shown(R.id.btnSearchArea))
        tap(R.id.btnSearchArea)
        await { !s.loading && s.results.isNotEmpty() }
        tab(R.id.tabNearby)
        tap(R.id.btnNearbyBack)
        // Back clears both the category and the typed query, to null and "" respectively.
        assertEquals(null to "", s.nearbyCategory to s.query)
        assertTrue(shown(R.id.nearbyGrid))
        val grid = v<ViewGroup>(R.id.nearbyGrid)
        // Every grid child is a row group, and the tiles across all rows add up to 12.
        assertEquals(12, grid.children.sumOf { (it as ViewGroup).childCount })
        tap((grid.getChildAt(2) as ViewGroup).getChildAt(1)) // pharmacy
        await { s.nearbyCategory == "pharmacy" && !s.loading }
    }

    @Test
    fun aRoadMarkerOpensItsCardWithALaneStrip() {
        start()
        // Only a road with more than one lane gives a strip in which one lane can be marked as
        // best.
        val road = s.nearbyRoads.first { it.lanes.size > 1 }
        tap(marker(road.name))
        assertEquals(road.id, s.selectedRoad?.id)
        assertTrue(shown(R.id.roadCard))
        assertEquals(road.name, text(R.id.roadTitle))
        assertTrue(text(R.id.roadSubtitle).endsWith("bound"))
        assertEquals(a.getString(R.string.traffic_summary, road.currentKph!!.toInt()), text(R.id.roadSpeed))
        assertTrue(!shown(R.id.roadSampleBadge))
        val strip = v<ViewGroup>(R.id.roadLaneStrip)
        assertEquals(road.lanes.size, strip.childCount)
        // The recommended index comes from the same domain function the screen uses; the !! fails
        // if that function gives null for these lanes.
        val best = com.prilalio.nav.domain.traffic.NearbyTraffic.recommendedIndex(road.lanes)!!
        assertEquals(a.getString(R.string.nearby_best_lane), (strip.getChildAt(best) as TextView).text)
        tap(R.id.btnRoadClose)
        assertTrue(!shown(R.id.roadCard))
    }

    @Test
    fun layersSheetSetsTheMapStyleTiltAndTrafficAndTheFabsWork() {
        start()
        // Only shown TextViews are read, in their layout order, so hidden labels do not count.
        val words = v<ViewGroup>(R.id.fabColumn).children.filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Layers", "My location", "Traffic"), words.toList())
        tap(R.id.fabLayers)
        tap(dialogView(R.id.btnModeNight))
        tap(dialogView(R.id.switch3d))
        tap(dialogView(R.id.switchLayersLabels))
        tap(dialogView(R.id.switchLayersTraffic))
        assertEquals(MapMode.NIGHT, s.mapMode)
        assertTrue(s.map3d && !s.labelsVisible && s.trafficOverlay)
        val m = map()
        // The colour is masked to its RGB bits and formatted as six upper-case hex digits; for
        // example 0xFF121212 becomes "#121212", the form the style JSON is searched for.
        val dark = "#%06X".format(0xFFFFFF and a.getColor(R.color.dark_bg))
        // Turning labels off has to write a "visibility":"none" layout property into the style
        // JSON.
        assertTrue(m.style!!.json.contains(dark) && m.style!!.json.contains("\"visibility\":\"none\""))
        // Turning 3D on sets the camera tilt to exactly 45 degrees.
        assertEquals(45.0, m.cameraPosition.tilt, 0.0)
        assertEquals(a.getString(R.string.traffic_tile_on), v<View>(R.id.fabTraffic).contentDescription)
        tap(dialogView(R.id.switchLayersNearby))
        // Turning off the nearby switch both clears the flag and empties the nearby roads list.
        assertTrue(!s.trafficNearbyOn && s.nearbyRoads.isEmpty())

        // fabTraffic turns the overlay off; fabLocate brings the camera back to the fix.
        tap(R.id.fabTraffic)
        assertTrue(!s.trafficOverlay)
        // The camera is moved away to 3.0, 101.0 first, so the locate button must be what brings
        // the target back to the fix.
        m.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLng(org.maplibre.android.geometry.LatLng(3.0, 101.0)))
        tap(R.id.fabLocate)
        assertEquals(KLCC.lat, m.cameraPosition.target!!.latitude, 1e-6)
    }

    @Test
    fun profileRowsUseOrDeleteSavedPlacesAndRecents() {
        start()
        val c = (a.application as PrilalioApp).container
        runBlocking {
            c.searchHistoryRepository.record("fuel", "Shell Jalan Tun Razak", "Jalan Tun Razak")
            c.searchHistoryRepository.record("towers", "Petronas Twin Towers", "")
        }
        val mapView = v<MapView>(R.id.mapView)
        mapView.performLongClick(mapView.width / 2f, mapView.height / 2f)
        ShadowLooper.idleMainLooper()
        tap(R.id.btnPinSave)
        // The save dialog must hold exactly one EditText, because single() fails on none or on
        // several.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithClass(EditText::class.java).single().let { (it as EditText).setText("Gym") }
        // The positive button saves the place under the typed label, in contrast to the neutral
        // button's Home.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        tab(R.id.tabProfile)
        await { s.savedPlaces.size == 1 && s.recents.size == 2 }
        val saved = v<ViewGroup>(R.id.savedContainer)
        val recent = v<ViewGroup>(R.id.recentContainer)
        assertEquals("Gym", saved.getChildAt(0).findViewById<TextView>(R.id.rowTitle)!!.text)
        assertTrue(!shown(R.id.savedEmpty) && shown(R.id.btnClearRecents))

        tap(saved.getChildAt(0))
        assertEquals("saved:${s.savedPlaces[0].id}", s.destination?.id)
        // performLongClick returns true only when a listener handled the press; here the
        // long-press deletes the saved place.
        assertTrue(saved.getChildAt(0).performLongClick())
        await { s.savedPlaces.isEmpty() && shown(R.id.savedEmpty) }

        // The recent row is found by its title, so the check does not depend on the order of the
        // recents.
        val towers = recent.children.first { it.findViewById<TextView>(R.id.rowTitle)!!.text == "Petronas Twin Towers" }
        assertTrue(towers.performLongClick())
        await { s.recents.size == 1 && recent.childCount == 1 }
        // The remaining recent is the fuel search, and tapping it runs that query again in search.
        tap(recent.getChildAt(0))
        assertEquals("fuel" to Screen.SEARCH, s.query to s.screen)
        a.vm.closeSearch()
        tap(R.id.btnClearRecents)
        await { s.recents.isEmpty() && shown(R.id.recentEmpty) }
        tap(R.id.btnResetLearning)
        // Resetting learning makes s.modelVersion -1.
        await { s.modelVersion == -1 }
    }

    /**
     * Searches depth-first and returns a matching view without looking inside it; a view that
     * neither matches nor is a ViewGroup adds nothing.
     */
    private fun View.findViewsWithClass(cls: Class<out View>): List<View> =
        if (cls.isInstance(this)) listOf(this)
        else (this as? ViewGroup)?.children?.flatMap { it.findViewsWithClass(cls) }?.toList().orEmpty()
}
