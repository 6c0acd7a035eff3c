/*
 * Calls the container's repositories against the local gateway replacement. The tests check
 * search, reverse lookup, POI detail, routing, country capabilities and the traffic-report
 * lifecycle. Each test uses the shared container, runs its suspend calls under runBlocking and
 * checks the decoded models. One case builds a GatewayApi directly on a fixed Transport to check
 * how JSON null is decoded. Coordinates come in two orders: LatLng and the lookup arguments take
 * latitude first, while route and traffic coordinate pairs are [lon, lat].
 */
package com.prilalio.nav.data

import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.data.remote.Transport
import com.prilalio.nav.domain.model.EtaConfidence
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.traffic.NearbyTraffic
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GatewayApi as the repositories use it, against the gateway replacement. */
@RunWith(RobolectricTestRunner::class)
class GatewayApiTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
        val KLCC = LatLng(3.1579, 101.7117)
        val MARKET = LatLng(3.1456, 101.6955)
    }

    /**
     * Shared container; the first test requires its gatewayUrl to be the replacement's base URL.
     */
    private val c = ApplicationProvider.getApplicationContext<PrilalioApp>().container

    /**
     * Great-circle distance in metres from a to the given point, used to check nearest-first
     * order.
     */
    private fun metres(a: LatLng, lat: Double, lon: Double) =
        com.prilalio.nav.domain.arrival.ArrivalServices.haversineM(a.lat, a.lon, lat, lon)

    @Test
    fun appReachesTheReplacementThroughTheSetting() {
        assertEquals(Host.gateway.baseUrl, c.gatewayUrl)
        // A loopback address with a port.
        assertTrue(c.gatewayUrl.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun searchMatchesTextOrCategoryNearestFirst() = runBlocking {
        // Text search ignores case: "PETRONAS" may only return names containing petronas in any
        // case, and the result must carry an attribution.
        val text = c.searchRepository.search("PETRONAS", KLCC)
        assertTrue(text.items.isNotEmpty())
        assertTrue(text.items.all { it.name.contains("petronas", ignoreCase = true) })
        assertNotNull(text.attribution)
        // Empty text with a category filter must return several places of that category;
        // d.sorted() equals d only if the distances from MARKET already rise.
        val fuel = c.searchRepository.search("", MARKET, "fuel").items
        assertTrue(fuel.size > 1 && fuel.all { it.category == "fuel" })
        val d = fuel.map { metres(MARKET, it.lat, it.lon) }
        assertEquals(d.sorted(), d)
    }

    @Test
    fun reverseAndDetailDescribeTheNearestPlace() = runBlocking {
        // A point about 15 m from the towers still resolves to them.
        val poi = c.searchRepository.reverse(3.1578, 101.7116)
        assertEquals("Petronas Twin Towers", poi?.name)
        val detail = c.searchRepository.poiDetail(3.1578, 101.7116)!!
        assertEquals("Petronas Twin Towers", detail.name)
        assertEquals("attraction", detail.category)
        assertNotNull(detail.openingHours)
        // A gateway may send JSON null for a field it lacks: absent, as for the category.
        val nulls = GatewayApi("http://gateway", object : Transport {
            override suspend fun get(url: String) =
                """{"name":"X","category":null,"address":null,"opening_hours":null,"website":null,"phone":null,"brand":null}"""
            override suspend fun post(url: String, body: String) = error("not used")
        }).poiDetail(3.0, 101.0)!!
        // Each JSON null must decode to a Kotlin null.
        assertEquals(listOf<String?>(null, null, null, null, null, null),
            with(nulls) { listOf(category, address, openingHours, website, phone, brand) })
    }

    @Test
    fun routeJoinsTheEndsWithDifferingAlternatesAndALiveEta() = runBlocking {
        val plan = c.routeRepository.route(KLCC, MARKET, "car", true, 2)
        assertTrue(plan.routes.size >= 2)
        // Two routes with different geometry; the coordinates are compared as lists because arrays
        // compare by identity.
        assertNotEquals(plan.routes[0].coordinates.map { it.toList() }, plan.routes[1].coordinates.map { it.toList() })
        val r = plan.routes[0]
        assertTrue(r.trafficAware)
        assertEquals(EtaConfidence.LIVE, plan.eta.confidence)
        // A live ETA equals the first route's duration in minutes, within 0.01.
        assertEquals(r.durationMin, plan.eta.minutes, 0.01)
        // The route's ends are the requested points, stored as [lon, lat].
        assertEquals(KLCC.lon, r.coordinates.first()[0], 1e-6)
        assertEquals(MARKET.lat, r.coordinates.last()[1], 1e-6)
        assertEquals("depart", r.steps.first().maneuver)
        assertEquals("arrive", r.steps.last().maneuver)
        // The step distances add up to the route distance within 1 m.
        assertEquals(r.distanceM, r.steps.sumOf { it.distanceM }, 1.0)
        val walk = c.routeRepository.route(KLCC, MARKET, "walk", false, 0)
        // Walking gives a typical ETA, not a live one, and takes longer than the car route.
        assertEquals(EtaConfidence.TYPICAL, walk.eta.confidence)
        assertTrue(walk.routes[0].durationS > r.durationS)
    }

    @Test
    fun capabilitiesForMalaysiaHaveEveryFeature() = runBlocking {
        val caps = c.capabilityRepository.capabilities("my")
        assertEquals("my", caps.country)
        // For "my", every capability flag must be true.
        assertTrue(caps.traffic && caps.laneGuidance && caps.poiDetail && caps.hazards && caps.speedLimits)
    }

    @Test
    fun reportsAreActiveInTheirBoxUntilRejectedAndSlowTheRoadNearby() = runBlocking {
        val before = c.trafficRepository.nearbyTraffic(3.1600, 101.7150, 2500.0)
        assertTrue(before.isNotEmpty())
        // A road whose congestion is "fast" is chosen so that the report's effect is visible.
        val road = before.first { it.congestion == "fast" }
        val mid = road.coordinates[road.coordinates.size / 2]
        // The midpoint is [lon, lat], so the report gets latitude mid[1] and then longitude
        // mid[0].
        val id = c.trafficRepository.report("accident", mid[1], mid[0], "dev-a")
        // The box is min lon, min lat, max lon, max lat, 0.01 degrees around the report; a box far
        // away must not contain it.
        val box = c.trafficRepository.activeReports(mid[0] - 0.01, mid[1] - 0.01, mid[0] + 0.01, mid[1] + 0.01)
        assertTrue(box.any { it.id == id && it.type == "accident" })
        assertTrue(c.trafficRepository.activeReports(100.0, 2.0, 100.1, 2.1).none { it.id == id })
        val after = c.trafficRepository.nearbyTraffic(3.1600, 101.7150, 2500.0).first { it.id == road.id }
        // After the accident the road is no longer "fast" but still in one of the known flow
        // states.
        assertNotEquals("fast", after.congestion)
        assertTrue(NearbyTraffic.FLOW_STATES.contains(after.congestion))
        // A second device's confirmation returns "confirmed", yet rejections from three more
        // devices still remove the report from the active results.
        assertEquals("confirmed", c.trafficRepository.confirmReport(id, "dev-b"))
        assertTrue(c.trafficRepository.rejectReport(id, "dev-c"))
        assertTrue(c.trafficRepository.rejectReport(id, "dev-d"))
        assertTrue(c.trafficRepository.rejectReport(id, "dev-e"))
        assertTrue(c.trafficRepository.activeReports(mid[0] - 0.01, mid[1] - 0.01, mid[0] + 0.01, mid[1] + 0.01).none { it.id == id })
    }
}
