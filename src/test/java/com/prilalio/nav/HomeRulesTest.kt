/*
 * Plain JVM tests, with no Android runner, of pure rules the home screen uses: centre fallback,
 * the alerts box, the collapsed panel's offset, direction and lane labels, and place subtitles.
 */
package com.prilalio.nav

import com.prilalio.nav.domain.model.LaneStatus
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.traffic.NearbyTraffic
import com.prilalio.nav.ui.DriveTabLogic
import com.prilalio.nav.ui.HomeSheetGeometry
import com.prilalio.nav.ui.NearbyLogic
import com.prilalio.nav.ui.SearchPresentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the home screen's jobs rest on: centres, the panel's peek, the road card and the place card. */
class HomeRulesTest {
    private val a = LatLng(1.0, 1.0)
    private val b = LatLng(2.0, 2.0)
    private val c = LatLng(3.0, 3.0)

    @Test
    fun centresFallBackInOrderAndAlertsNeedTraffic() {
        // The first non-null centre wins. Alerts get no centre when the first argument is false,
        // and otherwise fall back the same way.
        assertEquals(a, NearbyLogic.resolveCenter(a, b, c))
        assertEquals(b, NearbyLogic.resolveCenter(null, b, c))
        assertEquals(c, NearbyLogic.resolveCenter(null, null, c))
        assertNull(DriveTabLogic.resolveAlertsCenter(false, a, b, c))
        assertEquals(b, DriveTabLogic.resolveAlertsCenter(true, null, b, c))
        assertEquals(c, DriveTabLogic.resolveAlertsCenter(true, null, null, c))
        // The box spans 0.05 degrees on each side: point 1.0, 1.0 gives 0.95 to 1.05.
        assertEquals(DriveTabLogic.BBox(0.95, 0.95, 1.05, 1.05), DriveTabLogic.bbox(a))
    }

    @Test
    fun collapsedPanelKeepsOnlyThePeek() {
        // The offset is height minus peek, 600 − 200 = 400, and 0 when the peek is taller than the
        // panel.
        assertEquals(400, HomeSheetGeometry.collapsedTranslationY(600, 200))
        assertEquals(0, HomeSheetGeometry.collapsedTranslationY(600, 700))
    }

    @Test
    fun roadCardNamesDirectionColourAndBestLane() {
        // Headings below 0 or near 360 wrap: −30 is northwest and 350 is north.
        assertEquals("northwestbound", NearbyTraffic.compassLabel(-30.0))
        assertEquals("northbound", NearbyTraffic.compassLabel(350.0))
        assertEquals("eastbound", NearbyTraffic.compassLabel(87.4))
        // An unknown status gets the no-data label and grey.
        assertEquals("No data" to "#9AA0A6", NearbyTraffic.labelFor("odd") to NearbyTraffic.colorFor("odd"))
        val lanes = listOf(LaneStatus(0, "slow", 10.0, false), LaneStatus(1, "medium", 20.0, false), LaneStatus(2, "medium", 30.0, false))
        // With no lane flagged, the answer is index 2, the medium lane with 30.0. A flag on lane 0
        // wins, and an empty list gives null.
        assertEquals(2, NearbyTraffic.recommendedIndex(lanes))
        assertEquals(0, NearbyTraffic.recommendedIndex(lanes.mapIndexed { i, l -> l.copy(recommended = i == 0) }))
        assertNull(NearbyTraffic.recommendedIndex(emptyList()))
    }

    @Test
    fun placeSubtitleIsTheShortAddressElseTheCategory() {
        // The address loses its last comma part. A blank address falls back to the category as
        // words, so car_park becomes Parking.
        assertEquals("Jalan Ampang, 50450 Kuala Lumpur", SearchPresentation.placeSubtitle("fuel", "Jalan Ampang, 50450 Kuala Lumpur, Malaysia"))
        assertEquals("Parking", SearchPresentation.placeSubtitle("car_park", " "))
        assertEquals("Bus stop", SearchPresentation.placeSubtitle("bus_stop", ""))
    }
}
