package com.prilalio.nav.ui

import com.prilalio.nav.domain.arrival.ArrivalSpot
import com.prilalio.nav.domain.learning.DrivingProfile
import com.prilalio.nav.domain.model.Capabilities
import com.prilalio.nav.domain.model.LivePeer
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.RecentQuery
import com.prilalio.nav.domain.model.RoadStatus
import com.prilalio.nav.domain.model.Route
import com.prilalio.nav.domain.model.RoutePlan
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.nav.domain.model.TrafficReport

/** Immutable UI state. */
data class UiState(
    val screen: Screen = Screen.HOME,
    val query: String = "",
    val results: List<Poi> = emptyList(),
    /** Search feedback such as "No results"; null when there is none. */
    val queryError: String? = null,
    val attribution: String? = null,
    val recents: List<RecentQuery> = emptyList(),
    val category: String? = null,

    val origin: Poi? = null,
    val destination: Poi? = null,
    val routePlan: RoutePlan? = null,
    val selectedRoute: Int = 0,
    val usualRouteIndex: Int = -1,
    /** Prefer routes that avoid traffic. */
    val avoidTraffic: Boolean = true,
    /** True while choosing where the route starts. */
    val editingOrigin: Boolean = false,
    val capabilities: Capabilities = Capabilities.UNKNOWN,
    val savedPlaces: List<SavedPlace> = emptyList(),
    val trafficOverlay: Boolean = false,
    val incidents: List<TrafficReport> = emptyList(),
    val peers: List<LivePeer> = emptyList(),
    /** Nearby road-speed readings. */
    val nearbyRoads: List<RoadStatus> = emptyList(),
    /** The road reading the driver tapped. */
    val selectedRoad: RoadStatus? = null,
    /** Whether nearby traffic is gathered. */
    val trafficNearbyOn: Boolean = true,
    /** Name of the traffic feed in use; empty when none. */
    val trafficSource: String = "",
    /** Nearby community alerts. */
    val alerts: List<TrafficReport> = emptyList(),
    val selectedTab: Tab = Tab.HOME,
    /** Route profile, e.g. "car". */
    val routeMode: String = "car",
    /** Nearby-places category the map is currently tagging. */
    val nearbyCategory: String? = null,
    /** UI language tag. */
    val languageTag: String = "",
    /** Map colour style. */
    val mapMode: MapMode = MapMode.SYSTEM,
    /** 3D buildings on the map. */
    val map3d: Boolean = false,
    /** Show place names on the map. */
    val labelsVisible: Boolean = true,
    val poiCard: PoiCard? = null,
    val pin: PinAction? = null,
    val loading: Boolean = false,
    val message: String? = null,
    /** True while turn-by-turn voice guidance is running. */
    val guidanceActive: Boolean = false,
    /** Highlighted step in the step-by-step list (0-based; -1 = none). */
    val guidanceIndex: Int = -1,
    /** Total steps in the active route. */
    val guidanceTotal: Int = 0,
    /** User turned voice off. */
    val voiceMuted: Boolean = false,
    /** Speech failed or stalled too often, and voice guidance gave up. */
    val voiceUnavailable: Boolean = false,
    /** Arrival spots near the user. */
    val arrivalSpots: List<ArrivalSpot> = emptyList(),
    /** Category selected inside the arrival sheet. */
    val arrivalCategory: String = "parking",
    /** Set once a fetch has completed. */
    val arrivalLoaded: Boolean = false,
    /** True when the sheet found nothing. */
    val arrivalEmpty: Boolean = false,
    /** What has been inferred about how you drive. */
    val drivingProfile: DrivingProfile = DrivingProfile.EMPTY,
    /** Trips the driving learner has observed. */
    val tripCount: Int = 0,
    /** True while the voice settings panel is open. */
    val voiceSettingsOpen: Boolean = false,
    /** Version of the learned driving model; resetLearning sets it to -1. */
    val modelVersion: Int = 0,
) {
    // Null when there is no plan or when selectedRoute falls outside the plan's routes. For
    // example, with two routes, index 2 or -1 gives null rather than throwing. Callers must handle
    // null even after a plan loads, because selectedRoute is not reset when routePlan is replaced.
    val selectedRouteData: Route?
        get() = routePlan?.routes?.getOrNull(selectedRoute)

    // Only checks that both endpoints are set. It does not check that they differ or that a plan
    // has been fetched.
    val canRoute: Boolean get() = origin != null && destination != null

    // Follows only what the capabilities report. It ignores the driver's trafficOverlay and
    // trafficNearbyOn switches, so a view that should respect those settings has to check them as
    // well.
    val showTraffic: Boolean get() = capabilities.traffic
}
