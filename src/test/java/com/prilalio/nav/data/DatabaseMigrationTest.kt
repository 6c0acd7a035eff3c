/*
 * Checks that a version-2 database file is upgraded in place when the app container first opens
 * it. The test writes the file with raw SQLite, with two tables holding one row each, and sets its
 * version to 2 before touching app.container. It then reads the old rows back through the places
 * and history repositories, and writes and reads through the learning repository, whose table must
 * exist after the upgrade.
 */
package com.prilalio.nav.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.local.TripEntity
import com.prilalio.nav.domain.model.RecentQuery
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    @Test
    fun versionTwoFileIsUpgradedThroughBothMigrationsAndKeepsItsRows() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<PrilalioApp>()
        // The container opens the database lazily, so the v2 file can be written first.
        val file = app.getDatabasePath("prilalio.db")
        // mkdirs lets the file be created even when the databases directory does not exist yet.
        file.parentFile?.mkdirs()
        // use closes this handle, so the container later opens a finished version-2 file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE saved_places (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, label TEXT NOT NULL, name TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL)")
            db.execSQL("CREATE TABLE recent_searches (`query` TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, detail TEXT NOT NULL, category TEXT, lat REAL NOT NULL, lon REAL NOT NULL, at INTEGER NOT NULL)")
            db.execSQL("INSERT INTO saved_places (label, name, lat, lon) VALUES (?, ?, ?, ?)", arrayOf("Home", "Jalan Ampang 1", 3.16, 101.71))
            // category is null and at is a millisecond timestamp; the expected RecentQuery is
            // built from query, name and detail alone.
            db.execSQL("INSERT INTO recent_searches VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf("klcc", "KLCC", "Kuala Lumpur", null, 3.158, 101.712, 1_700_000_000_000L))
            // Sets SQLite's user_version, which the opener compares with the current schema
            // version to decide which upgrades to run.
            db.version = 2
        }

        val c = app.container
        // Id 1 is the key AUTOINCREMENT gave the first insert, so the row kept its key through the
        // upgrade.
        assertEquals(listOf(SavedPlace(1, "Home", "Jalan Ampang 1", 3.16, 101.71)), c.placesRepository.saved())
        assertEquals(listOf(RecentQuery("klcc", "KLCC", "Kuala Lumpur")), c.searchHistoryRepository.recent())

        val learning = c.learningRepository
        // The trip table exists after the upgrade and starts empty.
        assertEquals(0, learning.tripCount())
        learning.recordTrip(TripEntity(odFingerprint = "od", originLabel = "Home", destLabel = "KLCC", startedAt = 1L, chosenSignature = "A"))
        assertEquals(1, learning.tripCount())
        // The recorded trip's chosenSignature comes back as the preference for its fingerprint.
        assertEquals("A", learning.preferredSignatureFor("od"))
        // The old row is still there after the new tables were written to.
        assertEquals(1, c.placesRepository.saved().size)
    }
}
