/*
 * Pins down PreferenceLogic's pure functions. The origin–destination fingerprint rounds
 * coordinates onto a grid. Route signatures are built from geometry and the toll flag, or from a
 * distance bucket when there is no geometry. The learned route is picked from a list of
 * alternatives. Per-signature counts are encoded to a string, with bump and preferredOf working on
 * the decoded map. Two fixed routes share their start and end but differ in the middle point, and
 * they serve the signature and selection tests.
 */
package com.prilalio.nav.domain

import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PreferenceLogicTest {
    /** Points are given as lat to lon; the route stores them as [lon, lat]. */
    private fun route(vararg pts: Pair<Double, Double>, distanceM: Double = 5000.0, toll: Boolean = false) =
        Route(distanceM, 600.0, pts.map { doubleArrayOf(it.second, it.first) }, emptyList(), false, toll)

    private val viaNorth = route(3.10 to 101.60, 3.14 to 101.65, 3.12 to 101.70)
    private val viaSouth = route(3.10 to 101.60, 3.08 to 101.65, 3.12 to 101.70)

    @Test
    fun odFingerprintAbsorbsJitterButSeparatesPlacesAKilometreApart() {
        // Coordinates are rounded to thousandths of a degree and scaled by 1000: 3.10001 gives
        // 3100 and 101.69998 gives 101700, so the slightly shifted points on the next line land in
        // the same cells.
        val od = PreferenceLogic.odFingerprint(3.10001, 101.60002, 3.12003, 101.69998)
        assertEquals("3100,101600>3120,101700", od)
        assertEquals(od, PreferenceLogic.odFingerprint(3.09998, 101.59999, 3.11997, 101.70004))
        // Moving the origin 0.009° north gives 3109, a different cell.
        assertNotEquals(od, PreferenceLogic.odFingerprint(3.109, 101.600, 3.120, 101.700))
    }

    @Test
    fun routeSignatureSeparatesGeometryAndTollAndIsStable() {
        val sig = PreferenceLogic.routeSignature(viaNorth)
        // Cloned coordinate arrays give the same signature, so it depends on the values and not on
        // array identity.
        assertEquals(sig, PreferenceLogic.routeSignature(viaNorth.copy(coordinates = viaNorth.coordinates.map { it.clone() })))
        assertNotEquals(sig, PreferenceLogic.routeSignature(viaSouth))
        // The toll flag alone changes the signature.
        assertNotEquals(sig, PreferenceLogic.routeSignature(viaNorth.copy(hasToll = true)))
    }

    @Test
    fun routeSignatureWithoutGeometryBucketsDistanceBy500m() {
        // Without coordinates, 1100 and 1200 m share a bucket but 1300 m does not, although 1300 /
        // 500 also floors to 2, so the bucketing is not a plain floor.
        val m2 = PreferenceLogic.routeSignature(route(distanceM = 1200.0))
        assertEquals(m2, PreferenceLogic.routeSignature(route(distanceM = 1100.0)))
        assertNotEquals(m2, PreferenceLogic.routeSignature(route(distanceM = 1300.0)))
        assertNotEquals(m2, PreferenceLogic.routeSignature(route(distanceM = 1200.0, toll = true)))
    }

    @Test
    fun selectIndexPicksTheLearnedRouteElseTheFastest() {
        val routes = listOf(viaNorth, viaSouth, route(distanceM = 900.0))
        val learned = PreferenceLogic.routeSignature(viaSouth)
        // Index 1 matches the learned viaSouth signature even though index 2 is the fastest.
        assertEquals(1, PreferenceLogic.selectIndexForPreference(routes, learned, fastestIndex = 2))
        // A null, empty, blank or unmatched preference falls back to fastestIndex.
        for (pref in listOf(null, "", " ", "unknown")) {
            assertEquals(2, PreferenceLogic.selectIndexForPreference(routes, pref, fastestIndex = 2))
        }
    }

    @Test
    fun usualIndexIsNullWithoutAMatchingPreference() {
        val routes = listOf(viaNorth, viaSouth)
        // usualIndex finds the match but has no fallback; it returns null otherwise.
        assertEquals(1, PreferenceLogic.usualIndex(routes, PreferenceLogic.routeSignature(viaSouth)))
        for (pref in listOf(null, "", "unknown")) assertNull(PreferenceLogic.usualIndex(routes, pref))
    }

    @Test
    fun countsRoundTripAndDecodeDropsMalformedEntries() {
        val counts = mapOf("a1f" to 3, "9bc" to 1)
        assertEquals(counts, PreferenceLogic.decodeCounts(PreferenceLogic.encodeCounts(counts)))
        // Entries are key=value pairs separated by ';'. "junk" with no '=' and "c=1=2" with two
        // are dropped, while "b=x" keeps b with 0.
        assertEquals(mapOf("a" to 2, "b" to 0), PreferenceLogic.decodeCounts("a=2;junk;b=x;c=1=2"))
        // "{}", an empty string and null all decode to an empty map.
        for (s in listOf("{}", "", null)) assertEquals(emptyMap<String, Int>(), PreferenceLogic.decodeCounts(s))
    }

    @Test
    fun bumpCountsASignatureButIgnoresBlank() {
        val counts = mapOf("a" to 1)
        assertEquals(mapOf("a" to 2), PreferenceLogic.bump(counts, "a"))
        assertEquals(mapOf("a" to 1, "b" to 1), PreferenceLogic.bump(counts, "b"))
        // A blank signature returns the counts unchanged.
        assertEquals(counts, PreferenceLogic.bump(counts, " "))
    }

    @Test
    fun preferredOfIsTheMostChosenOrNull() {
        assertEquals("b", PreferenceLogic.preferredOf(mapOf("a" to 1, "b" to 3, "c" to 2)))
        assertNull(PreferenceLogic.preferredOf(emptyMap()))
        // A sole zero count still gives null, so a preference needs a positive count.
        assertNull(PreferenceLogic.preferredOf(mapOf("a" to 0)))
    }
}
