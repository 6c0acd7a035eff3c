/*
 * Drives the search and route screens from the home screen's search pill under Robolectric, with
 * the start fix at MENARA. Queries are typed into wizardInput and sent with the IME search action,
 * and the results RecyclerView is laid out on a 4000-pixel square so that each row can be read by
 * its title. pick() and routeFromHome() string together a destination choice and the route screen.
 * Some tests seed search history, trips or saved places through the app container before or during
 * the UI steps.
 */
package com.prilalio.nav

import android.content.DialogInterface
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import com.prilalio.nav.data.local.TripEntity
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.ui.Screen
import com.prilalio.stubs.host.Host
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/**
 * The search and route screens through MainActivity, from the home screen's search pill, as a user
 * types and taps, against the gateway replacement.
 */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest : AppScreenTest() {
    companion object {
        val MENARA = LatLng(3.1528, 101.7038)
        /**
         * The place the petronas query is expected to list first.
         */
        const val TOWERS = "Petronas Twin Towers"
    }

    private val container get() = ApplicationProvider.getApplicationContext<PrilalioApp>().container

    /** Starts the app with a fix at Menara Kuala Lumpur, the map centred there, and opens the search from home. */
    private fun startAndSearch() {
        Host.gpsFix(MENARA.lat, MENARA.lon)
        launch()
        // The wait needs an origin and a map centre, because category searches run around the map
        // centre.
        await { s.capabilities.traffic && s.origin != null && a.mapCenter != null }
        tap(R.id.searchPill)
        await { shown(R.id.wizardInput) }
    }

    private fun str(id: Int, vararg args: Any) = a.getString(id, *args)
    private fun tab(i: Int) { v<TabLayout>(R.id.searchTabs).getTabAt(i)!!.select(); ShadowLooper.idleMainLooper() }

    private fun typeAndSearch(query: String) {
        v<EditText>(R.id.wizardInput).setText(query)
        // Calling onEditorAction with IME_ACTION_SEARCH runs the field's editor listener as the
        // keyboard's search key would.
        v<EditText>(R.id.wizardInput).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The rows of wizardResults as laid out on screen. */
    private fun rows(): List<View> {
        val list = v<RecyclerView>(R.id.wizardResults)
        // An EXACTLY spec of 4000 in both directions gives the list a fixed size, so every row
        // that fits is bound and counted in childCount.
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 4000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Header and empty-result rows are plain TextViews without rowTitle, so their own text is
     * used.
     */
    private fun titleOf(row: View) = (row.findViewById(R.id.rowTitle) ?: row as TextView).text.toString()
    private fun titles() = rows().map(::titleOf)
    private fun row(title: String) = rows().first { titleOf(it) == title }

    /** Searches [query] and taps the place called [name]; the search closes. */
    private fun pick(query: String, name: String) {
        typeAndSearch(query)
        await { name in titles() }
        tap(row(name))
        // A pick is complete only when the screen is back home, the place is in the recents and
        // the search pill is shown again.
        await { s.screen == Screen.HOME && s.recents.any { it.name == name } && shown(R.id.searchPill) }
    }

    /** From home, with the Petronas Twin Towers picked: Go on the resume card. */
    private fun routeFromHome() {
        tap(R.id.btnResumeGo)
        await { s.screen == Screen.ROUTE && !s.loading && shown(R.id.stepRoute) }
    }

    private fun cards(): List<MaterialCardView> = v<LinearLayout>(R.id.wizardRouteCards).let { box ->
        (0 until box.childCount).map { box.getChildAt(it) as MaterialCardView }
    }

    /**
     * A hidden line reads as "", so a tag or badge that is absent compares equal to an empty
     * string.
     */
    private fun MaterialCardView.line(id: Int) = findViewById<TextView>(id)!!.let { if (it.isShown) it.text.toString() else "" }

    @Test
    fun aTypedSearchShowsThePlacesAndAPickSetsTheDestinationAndRecordsARecent() {
        startAndSearch()
        assertEquals(str(R.string.where_to), text(R.id.wizardTitle))
        assertFalse(shown(R.id.stepRoute) || shown(R.id.btnSave))

        typeAndSearch("petronas")
        await { TOWERS in titles() }
        // Exactly these two places, in this order.
        assertEquals(listOf(TOWERS, "Petronas Jalan Ampang"), titles())
        assertTrue(text(R.id.wizardAttribution).startsWith("Sample places data"))

        tap(row(TOWERS))
        await { s.screen == Screen.HOME && s.recents.isNotEmpty() }
        assertEquals(TOWERS, s.destination?.name)
        assertEquals("petronas", s.recents.single().query)
        assertTrue(shown(R.id.resumeCard))

        // Searching again: the recent search under its header; one with nothing found says so.
        tap(R.id.searchPill)
        await { shown(R.id.wizardInput) }
        assertEquals(listOf(str(R.string.recent_header), TOWERS), titles())
        typeAndSearch("zzzz")
        // A query with no matches shows one row, the empty-search text, and hides the attribution.
        await { titles() == listOf(str(R.string.search_empty)) }
        assertFalse(shown(R.id.wizardAttribution))
    }

    @Test
    fun aCategoryButtonSearchesThatCategoryNearTheMapCentre() {
        startAndSearch()
        tab(1)
        assertTrue(shown(R.id.tabCategory) && !shown(R.id.tabAddress))

        tap(R.id.wFuel)
        await { s.results.isNotEmpty() && titles().isNotEmpty() }
        assertTrue(shown(R.id.tabAddress))
        // The category tile switches to the Address tab and puts the category name in the input.
        assertEquals("Fuel", text(R.id.wizardInput))
        assertEquals(s.results.map { it.name }, titles())
        assertTrue(s.results.size == 5 && s.results.all { it.category == "fuel" })
        // Location.distanceBetween writes metres into d[0]; the distances must already be in
        // ascending order, nearest first.
        val metres = s.results.map { FloatArray(1).also { d -> Location.distanceBetween(MENARA.lat, MENARA.lon, it.lat, it.lon, d) }[0] }
        assertEquals(metres.sorted(), metres)

        // Picked, it is recorded under "Fuel"; run again from the recents, it finds the same places.
        val picked = s.results.first().name
        tap(row(picked))
        await { s.screen == Screen.HOME && s.recents.isNotEmpty() }
        assertEquals("Fuel", s.recents.single().query)
        tap(R.id.searchPill)
        // Tapping the recent entry runs the fuel category again.
        tap(row(picked))
        await { s.results.isNotEmpty() }
        assertTrue(s.results.size == 5 && s.results.all { it.category == "fuel" })
    }

    @Test
    fun aRecentSearchRunsAgainAndALongPressDeletesIt() {
        // The same place picked after two searches shows once, under the newer one.
        runBlocking { container.searchHistoryRepository.record("kopi ais", "Kopi Ais Corner Bukit Bintang", "Bukit Bintang, Malaysia") }
        // The clock moves 1 second so the "kopi" record is newer than the "kopi ais" record; both
        // fold into one row under "kopi".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        runBlocking { container.searchHistoryRepository.record("kopi", "Kopi Ais Corner Bukit Bintang", "Bukit Bintang, Malaysia") }
        startAndSearch()
        assertEquals(listOf(str(R.string.recent_header), "Kopi Ais Corner Bukit Bintang"), titles())

        tap(row("Kopi Ais Corner Bukit Bintang"))
        await { s.results.isNotEmpty() && "Kopi Ais Corner Bukit Bintang" in titles() }
        assertEquals("kopi", text(R.id.wizardInput))
        assertEquals(listOf("Kopi Ais Corner Bukit Bintang"), s.results.map { it.name })

        // Clearing the text brings the recents back; a long-press deletes one, with what it folded.
        v<EditText>(R.id.wizardInput).setText("")
        await { titles().firstOrNull() == str(R.string.recent_header) }
        row("Kopi Ais Corner Bukit Bintang").performLongClick()
        await { s.recents.isEmpty() && titles().isEmpty() }
        // Deleting the row removes both records it folded, leaving the repository's recent list
        // empty.
        assertEquals(emptyList<Any>(), runBlocking { container.searchHistoryRepository.recent() })
    }

    @Test
    fun setStartReplacesTheOriginWithThePickedPlace() {
        startAndSearch()
        assertEquals(str(R.string.origin_default), s.origin?.name)
        // Set start switches the title to the origin prompt, so the next pick replaces the origin
        // and leaves the destination empty.
        tap(R.id.btnSetOrigin)
        assertEquals(str(R.string.set_origin), text(R.id.wizardTitle))
        pick("central market", "Central Market Kuala Lumpur")
        assertEquals("Central Market Kuala Lumpur", s.origin?.name)
        assertEquals(null, s.destination)
        assertFalse(s.editingOrigin)

        // With a route planned, Set start and back to the map: a long-press there sets the origin,
        // ends the edit and drops the old route, so the next long-press drops a pin.
        tap(R.id.searchPill)
        pick("petronas", TOWERS)
        routeFromHome()
        tap(R.id.btnWizardBack)
        tap(R.id.searchPill)
        tap(R.id.btnSetOrigin)
        tap(R.id.btnWizardBack)
        tap(R.id.btnWizardBack)
        // After these taps the home screen is shown, the origin edit is still on and the old plan
        // is kept.
        assertTrue(s.screen == Screen.HOME && s.editingOrigin && s.routePlan != null)
        val map = v<MapView>(R.id.mapView)
        map.performLongClick(map.width / 2f, map.height / 2f)
        await { s.origin?.name != "Central Market Kuala Lumpur" }
        // The long-press sets the origin, ends the edit and clears the plan without dropping a
        // pin; only the following long-press drops one.
        assertTrue(!s.editingOrigin && s.routePlan == null && s.pin == null)
        val origin = s.origin
        map.performLongClick(map.width / 3f, map.height / 3f)
        await { s.pin != null }
        assertEquals(origin, s.origin)
    }

    @Test
    fun routingShowsACardPerRouteTheUsualOneAfterATripAndGoNavigates() {
        startAndSearch()
        pick("petronas", TOWERS)
        routeFromHome()
        val plan = s.routePlan!!
        assertTrue(plan.routes.size >= 2 && !shown(R.id.wizardInput))
        assertEquals(str(R.string.to_destination, TOWERS), text(R.id.wizardDest))
        assertTrue(text(R.id.wizardSummary).endsWith(str(R.string.eta_live, "")))
        assertEquals(plan.routes.size, cards().size)
        // The fastest route is the one with the smallest durationS.
        val fastest = plan.routes.indices.minBy { plan.routes[it].durationS }
        cards().forEachIndexed { i, card ->
            assertEquals(i == s.selectedRoute, card.isChecked)
            assertEquals(if (i == fastest) str(R.string.tag_fastest) else "", card.line(R.id.routeTag))
            assertEquals(str(R.string.badge_live_traffic), card.line(R.id.routeBadge))
            assertEquals(str(R.string.route_toll_free), card.line(R.id.routeToll))
            // Minutes are rounded and never shown below 1, so a 0.4-minute route reads "1 ".
            assertTrue(card.line(R.id.routeTime).startsWith("${Math.round(plan.routes[i].durationMin).coerceAtLeast(1)} "))
        }

        // Another card is chosen by a tap.
        val other = (fastest + 1) % plan.routes.size
        tap(cards()[other])
        assertTrue(s.selectedRoute == other && cards()[other].isChecked && !cards()[fastest].isChecked)

        // A trip driven on it between the same places makes it the usual route: back home, Go again.
        val o = s.origin!!
        val d = s.destination!!
        // A trip between the current ends whose chosen signature is the other route's makes that
        // route the usual one.
        val trip = TripEntity(
            odFingerprint = PreferenceLogic.odFingerprint(o.lat, o.lon, d.lat, d.lon), originLabel = o.name, destLabel = d.name,
            startedAt = System.currentTimeMillis(), chosenSignature = PreferenceLogic.routeSignature(plan.routes[other]),
        )
        runBlocking { container.learningRepository.recordTrip(trip) }
        tap(R.id.btnWizardBack)
        await { s.screen == Screen.HOME && shown(R.id.resumeCard) }
        routeFromHome()
        val usual = s.routePlan!!.routes.indexOfFirst { PreferenceLogic.routeSignature(it) == trip.chosenSignature }
        // The usual route is found again by signature in the new plan and is both marked usual and
        // selected.
        assertTrue(usual >= 0 && s.usualRouteIndex == usual && s.selectedRoute == usual)
        assertTrue(cards()[usual].isChecked)
        assertTrue(cards()[usual].line(R.id.routeTag).startsWith(str(R.string.tag_usual)))

        tap(R.id.wizardGo)
        await { s.screen == Screen.NAV }
        // Go opens the navigation screen with guidance active.
        assertTrue(s.guidanceActive)
    }

    @Test
    fun theAvoidTrafficSwitchRoutesAgain() {
        startAndSearch()
        pick("petronas", TOWERS)
        routeFromHome()
        val avoid = v<MaterialSwitch>(R.id.wizardAvoid)
        // Avoid traffic starts switched on; turning it off routes again without traffic-aware
        // routes and with typical ETAs.
        assertTrue(avoid.isChecked)
        tap(avoid)
        await { !s.avoidTraffic && !s.loading && s.routePlan?.routes?.none { it.trafficAware } == true }
        assertTrue(text(R.id.wizardSummary).endsWith(str(R.string.eta_typical, "")))
        assertEquals(s.routePlan!!.routes.size, cards().size)
        assertTrue(cards().all { it.line(R.id.routeBadge).isEmpty() })
    }

    @Test
    fun saveWithALabelAddsASavedPlaceThatFrequentAndTheResultsUse() {
        startAndSearch()
        pick("petronas", TOWERS)
        tap(R.id.searchPill)
        tap(R.id.btnSave)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree recursively and returns the first EditText it finds.
        fun editText(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
        editText(dialog.window!!.decorView)!!.setText("Gym")
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        await { s.savedPlaces.any { it.label == "Gym" } && str(R.string.saved_header) in titles() }
        assertEquals(TOWERS, s.savedPlaces.single().name)
        // With no query the list shows the recents section and then the saved section.
        assertEquals(listOf(str(R.string.recent_header), TOWERS, str(R.string.saved_header), "Gym"), titles())

        // Frequent lists it; Work has no saved place, so the search stays, on its Address tab.
        tab(2)
        val frequent = v<LinearLayout>(R.id.wFrequent)
        assertEquals("Gym", frequent.getChildAt(0).findViewById<TextView>(R.id.rowTitle)!!.text.toString())
        tap(R.id.wWork)
        // Work has no saved place, so it leaves the search open on its Address tab.
        assertTrue(s.screen == Screen.SEARCH && shown(R.id.tabAddress))

        // A saved place tapped becomes the destination, and the search closes as for a pick.
        tab(2)
        tap(frequent.getChildAt(0))
        await { s.screen == Screen.HOME }
        // A saved place used as destination has the id "saved:" followed by its own id.
        assertEquals("saved:${s.savedPlaces.single().id}", s.destination?.id)

        // A long-press on it in the results deletes it.
        tap(R.id.searchPill)
        // The long-press on the saved row deletes the place, and its row leaves the results.
        row("Gym").performLongClick()
        await { s.savedPlaces.isEmpty() && "Gym" !in titles() }
    }
}
