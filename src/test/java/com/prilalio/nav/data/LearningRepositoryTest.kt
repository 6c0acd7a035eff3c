/*
 * Exercises LearningRepository against an in-memory Room database built fresh for each test
 * instance and closed after each test. Every test records trips or detours through the repository,
 * then reads the route preference row for one origin–destination key straight from its DAO. The
 * stored per-signature counts are decoded with PreferenceLogic.decodeCounts, and the row's trip
 * total, detour total and last-use time are checked alongside them.
 */
package com.prilalio.nav.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.data.local.AppDatabase
import com.prilalio.nav.data.local.TripEntity
import com.prilalio.nav.data.repository.LearningRepository
import com.prilalio.nav.domain.learning.PreferenceLogic.decodeCounts
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningRepositoryTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    /**
     * allowMainThreadQueries lets the DAO calls inside runBlocking run on the test thread; JUnit
     * creates a new instance per test method, so each test gets an empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val prefs = db.routePreferenceDao()
    private val repo = LearningRepository(db.tripDao(), prefs, db.telemetryDao())
    /**
     * Has the same shape as PreferenceLogic.odFingerprint output, and every trip defaults to it,
     * so all counts in a test build up on one preference row.
     */
    private val od = "3160,101710>3158,101712"

    /**
     * Defaults are not rerouted, no detour signature and a start time of 1, so each test only sets
     * what it checks.
     */
    private fun trip(sig: String, od: String = this.od, rerouted: Int = 0, detour: String = "", at: Long = 1L) =
        TripEntity(odFingerprint = od, originLabel = "o", destLabel = "d", startedAt = at,
            chosenSignature = sig, rerouted = rerouted, detourSignature = detour)

    @After fun close() = db.close()

    @Test
    fun recordTripStoresTheTripAndCountsTheDrivenRoute() = runBlocking {
        repo.recordTrip(trip("A", at = 10))
        repo.recordTrip(trip("A", rerouted = 1, detour = "D", at = 20))

        assertEquals(2, repo.tripCount())
        val p = prefs.byOd(od)!!
        // The second trip counts its detour, not the planned route.
        assertEquals(mapOf("A" to 1, "D" to 1), decodeCounts(p.chosenCounts))
        // totalTrips counts both trips, detourCount only the rerouted one, and lastUsedAt takes
        // the later start time of 20 rather than 10.
        assertEquals(2, p.totalTrips)
        assertEquals(1, p.detourCount)
        assertEquals(20L, p.lastUsedAt)
    }

    @Test
    fun blankOdStoresTheTripButNoPreference() = runBlocking {
        repo.recordTrip(trip("A", od = ""))
        assertEquals(1, repo.tripCount())
        // A blank key still stores the trip itself but never creates a preference row.
        assertTrue(prefs.all().isEmpty())
    }

    @Test
    fun preferredSignatureFollowsTheMostChosenRoute() = runBlocking {
        // No preference exists before the first trip for this key.
        assertNull(repo.preferredSignatureFor(od))
        repo.recordTrip(trip("A"))
        assertEquals("A", repo.preferredSignatureFor(od))
        repo.recordTrip(trip("B"))
        repo.recordTrip(trip("B"))
        // After A once and B twice, B leads 2 to 1 and becomes preferred.
        assertEquals("B", repo.preferredSignatureFor(od))
    }

    @Test
    fun recordDetourStrengthensTheDetourWithoutCountingATrip() = runBlocking {
        repo.recordTrip(trip("A"))
        repo.recordDetour(od, "D")
        repo.recordDetour(od, "D")
        val p = prefs.byOd(od)!!
        assertEquals(mapOf("A" to 1, "D" to 2), decodeCounts(p.chosenCounts))
        // D at 2 overtakes A at 1, so the preferred signature is recomputed from the counts on
        // each detour.
        assertEquals("D", p.preferredSignature)
        // Detours raise detourCount only; totalTrips stays at the single recorded trip.
        assertEquals(1, p.totalTrips)
        assertEquals(2, p.detourCount)

        repo.recordDetour("", "D")
        repo.recordDetour(od, " ")
        // A blank key or a blank signature leaves the row equal to the earlier snapshot and adds
        // no new row.
        assertEquals(p, prefs.byOd(od))
        assertEquals(1, prefs.all().size)
    }
}
