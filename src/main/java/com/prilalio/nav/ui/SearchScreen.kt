/*
 * Drives the SEARCH and ROUTE screens from one inflated layout. init wires every button, tab and
 * input to the view model, and render turns each UiState into views. render keeps the previous
 * state in last, so it can skip rebuilding rows, the Frequent list and the route cards when their
 * data is unchanged. The tab listener re-runs showStep with last, because changing tab makes no
 * new state. The echoing flag ties renderQuery to the text watcher, so a query written by render
 * is not sent back as a user edit.
 */
package com.prilalio.nav.ui

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.prilalio.nav.MainActivity
import com.prilalio.nav.R
import com.prilalio.nav.databinding.ActivitySearchBinding
import com.prilalio.nav.databinding.ItemRouteBinding
import com.prilalio.nav.databinding.ItemRowBinding
import com.prilalio.nav.domain.model.EtaConfidence
import com.prilalio.nav.domain.model.SavedPlace
import kotlin.math.roundToInt

/**
 * SEARCH and ROUTE (activity_search): on SEARCH the search bar and the Address, Category and
 * Frequent tabs, where the origin or the destination is chosen; on ROUTE the route step
 * (stepRoute) with one card per route of the plan. Searches run near the home map's centre.
 */
class SearchScreen(private val activity: MainActivity) : ScreenView {

    /**
     * Inflated once; every view below lives as long as this screen object.
     */
    private val b = ActivitySearchBinding.inflate(activity.layoutInflater)
    private val vm = activity.vm

    /**
     * Both screens share this instance, so moving from SEARCH to ROUTE and back keeps the typed
     * text and the selected tab.
     */
    override val screens = setOf(Screen.SEARCH, Screen.ROUTE)
    override val root: View get() = b.root

    /**
     * The state render last received. It is null until the first render, and while it is null
     * showStep shows the search step.
     */
    private var last: UiState? = null
    /**
     * The list last submitted to the adapter; render compares by equality, so an unchanged list is
     * not resubmitted on every state.
     */
    private var shownRows: List<SearchRow>? = null

    /** True while render writes the query into the input, so the text watcher doesn't hand it back. */
    private var echoing = false

    /**
     * Formats minutes and kilometres in the short form of the first configured locale.
     */
    private val units = MeasureFormat.getInstance(activity.resources.configuration.locales[0], MeasureFormat.FormatWidth.SHORT)

    /**
     * Taps: a place is picked, a recent query is run again near the map centre, a saved place
     * becomes the destination, and a header does nothing. Long presses delete a recent or saved
     * row; places and headers ignore them.
     */
    private val rowsAdapter = SearchRowsAdapter(
        onClick = { row ->
            when (row) {
                is SearchRow.Place -> vm.pickResult(row.poi)
                is SearchRow.Recent -> vm.useRecent(row.item.query, activity.mapCenter)
                is SearchRow.Saved -> useSaved(row.item)
                is SearchRow.Header -> {}
            }
        },
        onLongClick = { row ->
            when (row) {
                is SearchRow.Recent -> vm.deleteRecent(row.item.query)
                is SearchRow.Saved -> vm.deleteSaved(row.item.id)
                else -> {}
            }
        },
    )

    /**
     * Wiring runs in the constructor, before the first render, so render's writes to the views
     * already meet their listeners.
     */
    init {
        wireSearch()
        wireTabs()
        wireRoute()
    }

    // ── Wiring ──────────────────────────────────────────────────────────

    private fun wireSearch() {
        b.btnWizardBack.setOnClickListener { vm.closeSearch() }
        b.btnSetOrigin.setOnClickListener { vm.beginEditOrigin() }
        b.btnSave.setOnClickListener { activity.askLabel { vm.saveDestination(it) } }
        // Each user edit goes to the view model, with a null text sent as "". Writes made by
        // renderQuery are skipped through echoing.
        b.wizardInput.doAfterTextChanged { if (!echoing) vm.onQueryChanged(it?.toString().orEmpty()) }
        // The IME search action, or a hardware Enter on key down, searches near the home map's
        // centre and consumes the event. The key-up of Enter and any other action return false and
        // are left to the system.
        b.wizardInput.setOnEditorActionListener { _, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                vm.search(activity.mapCenter)
                true
            } else {
                false
            }
        }
        b.wizardResults.layoutManager = LinearLayoutManager(activity)
        b.wizardResults.adapter = rowsAdapter
    }

    private fun wireTabs() {
        // Tabs are added as positions 0, 1 and 2. showStep matches selectedTabPosition against
        // tabAddress, tabCategory and tabFrequent in that same order, and selectAddressTab relies
        // on Address being 0.
        for (title in listOf(R.string.tab_search_address, R.string.tab_search_category, R.string.tab_search_frequent)) {
            b.searchTabs.addTab(b.searchTabs.newTab().setText(title))
        }
        b.searchTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // A tab change makes no new state, so the step is shown again from the last one.
            override fun onTabSelected(tab: TabLayout.Tab) = showStep(last)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Each category button carries the key handed to searchCategory.
        val categories = listOf(
            b.wAtm to "atm", b.wAttraction to "attraction", b.wBank to "bank", b.wCoffee to "coffee",
            b.wFood to "food", b.wFuel to "fuel", b.wGrocery to "grocery", b.wHospital to "hospital",
            b.wHotel to "hotel", b.wMosque to "mosque", b.wParking to "parking", b.wPharmacy to "pharmacy",
        )
        for ((button, key) in categories) {
            button.setOnClickListener {
                // The results list is on the Address tab.
                selectAddressTab()
                vm.searchCategory(key, activity.mapCenter)
            }
        }
        b.wHome.setOnClickListener { useSavedOrSearch(R.string.home) }
        b.wWork.setOnClickListener { useSavedOrSearch(R.string.work) }
    }

    private fun wireRoute() {
        b.wizardAvoid.setOnCheckedChangeListener { _, on -> vm.setAvoidTraffic(on) }
        b.wizardGo.setOnClickListener { vm.beginNavigation() }
    }

    // ── Actions ─────────────────────────────────────────────────────────

    private fun selectAddressTab() = b.searchTabs.getTabAt(0)?.select()

    /**
     * A saved place becomes the destination, and the search closes as it does for a picked place
     * (pickResult): home then offers the trip with both ends set (its resume card).
     */
    private fun useSaved(place: SavedPlace) {
        vm.useSaved(place)
        vm.closeSearch()
    }

    /** As the home screen's Home/Work chips: the saved place with that label, else the search. */
    private fun useSavedOrSearch(@StringRes label: Int) {
        // The label string is matched case-insensitively against saved labels; with several
        // matches, the first in savedPlaces wins.
        val name = activity.getString(label)
        // Reads the view model's current state rather than last, so the result does not depend on
        // when render last ran.
        val place = vm.state.value.savedPlaces.firstOrNull { it.label.equals(name, ignoreCase = true) }
        if (place != null) {
            useSaved(place)
        } else {
            vm.openSearch()
            selectAddressTab()
        }
    }

    // ── Rendering ───────────────────────────────────────────────────────

    override fun render(s: UiState) {
        // The previous state is taken before last is replaced, because renderRoute compares the
        // new state against it.
        val prev = last
        last = s
        // Any screen other than SEARCH counts as routing; of this view's screens, that is ROUTE.
        val routing = s.screen != Screen.SEARCH
        b.wizardTitle.setText(
            when {
                routing -> R.string.route_options
                s.editingOrigin -> R.string.set_origin
                else -> R.string.where_to
            },
        )
        // Save is offered only while there is a destination to save.
        b.btnSave.visible(s.destination != null)
        showStep(s)
        renderQuery(s)
        renderRows(s)
        // The Frequent list is rebuilt only when savedPlaces differs by equality from the previous
        // state's. It is always built on the first render, where prev is null.
        if (s.savedPlaces != prev?.savedPlaces) renderFrequent(s.savedPlaces)
        if (routing) renderRoute(s, prev)
    }

    /** The search step with its selected tab on SEARCH; the route step otherwise. */
    private fun showStep(s: UiState?) {
        // A null state, before the first render, shows the search step.
        val routing = s != null && s.screen != Screen.SEARCH
        b.wizardSearchBar.visible(!routing)
        b.searchTabs.visible(!routing)
        // Only the selected tab's content shows, and none while routing; the search bar and tabs
        // hide with it.
        listOf(b.tabAddress, b.tabCategory, b.tabFrequent).forEachIndexed { i, v ->
            v.visible(!routing && i == b.searchTabs.selectedTabPosition)
        }
        b.stepRoute.visible(routing)
    }

    private fun renderQuery(s: UiState) {
        // When the field already holds the query, as after the user's own typing, nothing is
        // written, so the cursor and IME composition are left alone.
        if (b.wizardInput.text.toString() == s.query) return
        // echoing stays true only around setText, so the text watcher it triggers ignores the
        // change. The cursor is then placed at the end.
        echoing = true
        b.wizardInput.setText(s.query)
        b.wizardInput.setSelection(s.query.length)
        echoing = false
    }

    /** Places once something is searched; before that, recents and saved places under headers. */
    private fun renderRows(s: UiState) {
        // A search counts as made only once there is a query or category and something to show for
        // it: loading, results or an error. For example, a query "kopi" that has returned no
        // results and no error is not yet searched, so recents and saved places still show.
        val searched = (s.query.isNotBlank() || s.category != null) &&
            (s.loading || s.results.isNotEmpty() || s.queryError != null)
        val rows: List<SearchRow> = when {
            !searched -> buildList {
                if (s.recents.isNotEmpty()) add(SearchRow.Header(activity.getString(R.string.recent_header)))
                s.recents.forEach { add(SearchRow.Recent(it)) }
                if (s.savedPlaces.isNotEmpty()) add(SearchRow.Header(activity.getString(R.string.saved_header)))
                s.savedPlaces.forEach { add(SearchRow.Saved(it)) }
            }
            // While loading, and after an error, the list is a single header holding the matching
            // message.
            s.loading -> listOf(SearchRow.Header(activity.getString(R.string.nearby_subtitle)))
            s.queryError != null -> listOf(SearchRow.Header(activity.getString(R.string.search_empty)))
            else -> s.results.map { SearchRow.Place(it, null) }
        }
        // Rows are data, so an equal list, such as the same recents again, is not resubmitted.
        if (rows != shownRows) {
            shownRows = rows
            rowsAdapter.submit(rows)
        }
        // Attribution shows only beside a finished, non-empty result list; otherwise show gets
        // null and hides the view.
        b.wizardAttribution.show(s.attribution.takeIf { searched && !s.loading && s.results.isNotEmpty() })
    }

    private fun renderFrequent(saved: List<SavedPlace>) {
        // The list is rebuilt from scratch. With no saved places, a single message with 8 dp side
        // padding is added (16 px at density 2.0); otherwise there is one row per place.
        b.wFrequent.removeAllViews()
        if (saved.isEmpty()) {
            val pad = (8 * activity.resources.displayMetrics.density).toInt()
            b.wFrequent.addView(TextView(activity).apply {
                setText(R.string.no_saved_yet)
                setPadding(pad, 0, pad, 0)
            })
        }
        for (place in saved) {
            // Each row is inflated straight into wFrequent; a tap makes that place the
            // destination.
            val r = ItemRowBinding.inflate(activity.layoutInflater, b.wFrequent, true)
            r.rowIcon.setImageResource(R.drawable.ic_star)
            r.rowTitle.text = place.label
            r.rowSubtitle.text = place.name
            r.root.setOnClickListener { useSaved(place) }
        }
    }

    private fun renderRoute(s: UiState, prev: UiState?) {
        val plan = s.routePlan
        // Empty when there is no destination.
        b.wizardDest.text = s.destination?.let { activity.getString(R.string.to_destination, it.name) }.orEmpty()
        // The summary says calculating while loading and is blank with no plan. Otherwise it names
        // the ETA's confidence with its minutes, rounded and at least 1.
        b.wizardSummary.text = when {
            s.loading -> activity.getString(R.string.route_calculating)
            plan == null -> ""
            else -> activity.getString(
                when (plan.eta.confidence) {
                    EtaConfidence.LIVE -> R.string.eta_live
                    EtaConfidence.TYPICAL -> R.string.eta_typical
                    EtaConfidence.UNKNOWN -> R.string.eta_unknown
                },
                minutes(plan.eta.minutes),
            )
        }
        // setChecked notifies the listener only when the box changes, and then the listener hands
        // vm the value the state already holds.
        b.wizardAvoid.isChecked = s.avoidTraffic
        // Go needs a finished calculation and a selected route.
        b.wizardGo.isEnabled = !s.loading && s.selectedRouteData != null
        // Cards are rebuilt on the first render, on arrival from SEARCH, and when the plan, the
        // selected route or the usual route changes. Other states leave the cards, and their
        // checked look, as they are.
        val cardsChanged = prev == null || prev.screen == Screen.SEARCH || plan != prev.routePlan ||
            s.selectedRoute != prev.selectedRoute || s.usualRouteIndex != prev.usualRouteIndex
        if (cardsChanged) renderCards(s)
    }

    private fun renderCards(s: UiState) {
        b.wizardRouteCards.removeAllViews()
        // With no plan there are no routes, and the container stays empty.
        val routes = s.routePlan?.routes.orEmpty()
        // The fastest tag is given only when there is a choice: the index with the lowest
        // durationS, the first on a tie. Durations 600, 540, 540 give index 1.
        val fastest = if (routes.size > 1) routes.indices.minByOrNull { routes[it].durationS } else null
        routes.forEachIndexed { i, r ->
            val c = ItemRouteBinding.inflate(activity.layoutInflater, b.wizardRouteCards, true)
            c.routeTime.text = minutes(r.durationMin)
            // Distance is rounded to one decimal before formatting: 12.36 km becomes 123.6, rounds
            // to 124, and is shown as 12.4 km.
            c.routeDistance.text = units.format(Measure((r.distanceKm * 10).roundToInt() / 10.0, MeasureUnit.KILOMETER))
            // A card can carry both tags, joined by " · "; with neither, show hides the tag view.
            val tags = listOfNotNull(R.string.tag_usual.takeIf { i == s.usualRouteIndex }, R.string.tag_fastest.takeIf { i == fastest })
            c.routeTag.show(tags.joinToString(" · ") { activity.getString(it) })
            val toll = r.tollEstimateRm
            // The card says toll-free when the route has no toll, gives the estimate when one is
            // known, and otherwise shows a plain toll note.
            c.routeToll.text = when {
                !r.hasToll -> activity.getString(R.string.route_toll_free)
                toll != null -> activity.getString(R.string.route_toll_est, toll)
                else -> activity.getString(R.string.route_toll)
            }
            c.routeBadge.visible(r.trafficAware)
            // Tapping a card selects its index; the changed selectedRoute makes render rebuild all
            // cards with the new one checked.
            c.routeCard.isChecked = i == s.selectedRoute
            c.routeCard.setOnClickListener { vm.selectRoute(i) }
        }
    }

    // ── Small helpers ───────────────────────────────────────────────────

    private fun minutes(m: Double): String = units.format(Measure(m.roundToInt().coerceAtLeast(1), MeasureUnit.MINUTE))
}
