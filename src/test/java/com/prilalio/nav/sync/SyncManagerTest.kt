/*
 * Tests SyncManager's merge rules with a GatewayApi whose transport records every pushed JSON body
 * and answers with a reply the test prepares, so no network is used. Each test seeds saved places,
 * recent searches or voice settings in an in-memory Room database and VoicePreferences. It fills
 * the reply's arrays, runs manager.sync, then checks the local rows and what was pushed. A session
 * is saved through Auth.saveSession before each test.
 */
package com.prilalio.nav.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.local.AppDatabase
import com.prilalio.nav.data.local.RecentSearchEntity
import com.prilalio.nav.data.local.SavedPlaceEntity
import com.prilalio.nav.data.local.VoicePreferences
import com.prilalio.nav.data.remote.Auth
import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.data.remote.Transport
import com.prilalio.nav.domain.model.AuthResult
import com.prilalio.nav.domain.model.AuthUser
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SyncManager's merge rules, with the gateway's reply given by the test. */
@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    private val app = ApplicationProvider.getApplicationContext<PrilalioApp>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    private val places = db.savedPlaceDao()
    private val recents = db.recentSearchDao()
    private val voice = VoicePreferences(app)
    /**
     * Every posted body, in order; tests read single() or last().
     */
    private val pushed = mutableListOf<JSONObject>()
    /**
     * Shared by all syncs in a test, so keys a test adds, like settings in the voice test, stay in
     * later replies.
     */
    private var reply = JSONObject().put("serverTs", 1000L)
    private val manager = SyncManager(
        GatewayApi("http://gateway.invalid/v1", object : Transport {
            // Any GET fails the test, so sync has to work through POST replies alone.
            override suspend fun get(url: String): String = error("not used")
            override suspend fun post(url: String, body: String): String {
                pushed += JSONObject(body)
                return reply.toString()
            }
        }),
        places, recents, db.syncStateDao(), voice,
    )

    @Before
    fun signIn() = Auth.saveSession(AuthResult(AuthUser(1, "a@example.com", null), "access", "refresh"))

    /**
     * A null label is written as JSONObject.NULL, so the key is present with a JSON null value.
     */
    private fun place(id: String, name: String, at: Long, label: String? = "L", deleted: Boolean = false) =
        JSONObject().put("placeId", id).put("label", label ?: JSONObject.NULL).put("name", name)
            .put("lat", 3.1).put("lon", 101.7).put("updatedAt", at).put("deleted", deleted)

    /**
     * Replaces the two arrays on every call and fails the test if sync reports false.
     */
    private fun sync(vararg remote: JSONObject, recent: JSONObject? = null) = runBlocking {
        reply.put("savedPlaces", JSONArray(remote.toList()))
        reply.put("recentSearches", JSONArray(listOfNotNull(recent)))
        assertTrue(manager.sync())
    }

    private fun local(id: String, name: String, at: Long) = runBlocking {
        // Local rows sit at 1.0/2.0 while remote rows use 3.1/101.7, so a local row can be told
        // apart from one written by the merge.
        places.upsert(SavedPlaceEntity(label = "L", name = name, lat = 1.0, lon = 2.0, placeId = id, updatedAt = at))
    }

    @Test
    fun remoteDeletionWinsUnlessTheLocalRowIsNewer() {
        local("p1", "Kept short", 100)
        local("p2", "Edited later", 300)
        runBlocking { recents.upsert(RecentSearchEntity("kopi", "Kopi", "", null, 0.0, 0.0, 100, 100)) }
        // p1 ties at 100, so the remote deletion removes it. p2 was edited locally at 300, after
        // the deletion at 200, so it is kept. The recent search is deleted at its equal time of
        // 100.
        sync(place("p1", "x", 100, deleted = true), place("p2", "x", 200, deleted = true),
            recent = JSONObject().put("query", "kopi").put("updatedAt", 100).put("deleted", true))
        runBlocking {
            assertNull(places.byPlaceId("p1"))
            assertEquals("Edited later", places.byPlaceId("p2")!!.name)
            assertNull(recents.byQuery("kopi"))
        }
    }

    @Test
    fun newerRemoteOverwritesEqualTimestampsKeepLocalAndNewRowsArrive() {
        local("p3", "Local", 200)
        local("p4", "Old", 200)
        // p3 ties at 200 and keeps its local name, p4 is newer remotely at 300, and p5 exists only
        // remotely.
        sync(place("p3", "Remote", 200), place("p4", "New", 300, label = null), place("p5", "Menara", 50, label = "Work"))
        runBlocking {
            assertEquals("Local", places.byPlaceId("p3")!!.name)
            val p4 = places.byPlaceId("p4")!!
            assertEquals("New", p4.name)
            // The remote null label does not blank the local label, while name and time are taken
            // from the newer remote row.
            assertEquals("L", p4.label)
            assertEquals(300L, p4.updatedAt)
            assertEquals("Work", places.byPlaceId("p5")!!.label)
        }
    }

    @Test
    fun blankPlaceIdAndZeroUpdatedAtAreFixedSavedAndPushedAsSaved() {
        runBlocking {
            // No placeId or updatedAt is given, so the entity defaults apply, and sync is expected
            // to fill both before the push.
            places.upsert(SavedPlaceEntity(label = "Home", name = "Rumah", lat = 1.0, lon = 2.0))
            recents.upsert(RecentSearchEntity("nasi", "Nasi", "", null, 0.0, 0.0, 5, 0))
        }
        sync()
        // One sync makes exactly one push, holding the single place.
        val sent = pushed.single().getJSONArray("savedPlaces").getJSONObject(0)
        runBlocking {
            val stored = places.all().single()
            assertNotEquals("", stored.placeId)
            assertTrue(stored.updatedAt > 0)
            assertEquals(stored.placeId, sent.getString("placeId"))
            assertEquals(stored.updatedAt, sent.getLong("updatedAt"))
            // The recent search's updatedAt, seeded as 0, must also be set, and the pushed value
            // must match the stored one.
            assertEquals(recents.byQuery("nasi")!!.updatedAt, pushed.single().getJSONArray("recentSearches").getJSONObject(0).getLong("updatedAt"))
        }
    }

    @Test
    fun voiceGoesUpOnTheFirstSyncOnlyAndTheRemoteOneIsApplied() {
        // The engine package set here must survive the later remote apply.
        voice.settings = voice.settings.copy(languageTag = "ta", rate = 1.25f, enginePackage = "com.example.tts")
        sync()
        // The first sync pushes the local voice settings under key "voice", with a JSON string
        // value holding "lang".
        val first = pushed.last().getJSONArray("settings").getJSONObject(0)
        assertEquals("voice", first.getString("key"))
        assertEquals("ta", JSONObject(first.getString("value")).getString("lang"))
        reply.put("settings", JSONArray().put(JSONObject().put("key", "voice").put("updatedAt", 2000)
            .put("deleted", false).put("value", """{"follow":false,"lang":"zh","voice":"v1","rate":0.75}""")))
        sync()
        // The second sync pushes an empty settings array.
        assertEquals(0, pushed.last().getJSONArray("settings").length())
        // The remote lang, voice and rate map onto languageTag, voiceId and rate.
        assertEquals("zh", voice.settings.languageTag)
        assertEquals("v1", voice.settings.voiceId)
        assertEquals(0.75f, voice.settings.rate, 1e-6f)
        // The engine is this device's own choice and is not synced.
        assertEquals("com.example.tts", voice.settings.enginePackage)
    }
}
