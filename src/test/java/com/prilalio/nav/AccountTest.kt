/*
 * Drives AccountActivity through its views as a user types and taps, with the host prepared once
 * per class. JUnit builds a new instance per test, so each test gets a fresh activity and an
 * address made unique by nanoTime. Before each test, WorkManager is replaced by a test instance
 * with a synchronous executor, so queued syncs can be counted. settle polls the main looper while
 * the gateway answers on other threads, and OtherDevice acts as a second client of the same
 * account.
 */
package com.prilalio.nav

import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.nav.domain.model.SavedPlaceSync
import com.prilalio.nav.domain.model.SettingSync
import com.prilalio.nav.sync.OtherDevice
import com.prilalio.nav.sync.SyncWorker
import com.prilalio.stubs.host.Host
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The account screen's jobs as a user types and taps, against the gateway replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    private val app = ApplicationProvider.getApplicationContext<PrilalioApp>()
    private val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    /**
     * A new address per test, so a sign-up never meets an account left by another test.
     */
    private val email = "user-${System.nanoTime()}@example.com"

    @Before
    fun testWorkManager() {
        // queuedSyncs counts work held by this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    private fun type(id: Int, text: String) = activity.findViewById<TextInputEditText>(id).setText(text)
    private fun tap(id: Int) = activity.findViewById<MaterialButton>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Lets the screen's coroutine and the gateway call finish. */
    private fun settle(until: () -> Boolean) {
        // Polls for at most ten seconds, idling the main looper every 20 ms. A timeout is not a
        // failure here, so the assertions that follow report it. The last idle runs whatever was
        // posted as the condition came true.
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun submit(name: String?, password: String = "secret") {
        // A non-null name switches the form to sign-up first, even "", which signs up with a blank
        // name; null stays in sign-in mode.
        if (name != null) {
            tap(R.id.btnToggleMode)
            type(R.id.nameInput, name)
        }
        type(R.id.emailInput, email)
        type(R.id.passwordInput, password)
        tap(R.id.btnSignIn)
        // Done when either outcome shows.
        settle { shown(R.id.signedInBox) || shown(R.id.accountError) }
    }

    private fun syncNow() {
        tap(R.id.btnSyncNow)
        // Done once the button is enabled again.
        settle { activity.findViewById<View>(R.id.btnSyncNow).isEnabled }
    }

    /**
     * Counts only ENQUEUED work tagged with SyncWorker's class name.
     */
    private fun queuedSyncs() = WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get()
        .count { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun signUpWithANameShowsTheGatewaysUserAndQueuesASync() {
        submit("Aisyah")
        assertTrue(shown(R.id.signedInBox))
        assertFalse(shown(R.id.authFormBox))
        assertEquals("Aisyah", text(R.id.accountName))
        assertEquals(email, text(R.id.accountEmail))
        // Signing up queues exactly one sync.
        assertEquals(1, queuedSyncs())
    }

    @Test
    fun signUpWithoutANameShowsSignedIn() {
        submit("")
        // Without a name, the screen shows the signed-in text in the name's place.
        assertEquals(activity.getString(R.string.account_signed_in), text(R.id.accountName))
        assertEquals(email, text(R.id.accountEmail))
    }

    @Test
    fun signInWithTheRightPasswordOnlyAndSignOutShowsTheFormAgain() {
        // The other client creates the account first, so submit with null signs in, and the
        // gateway refuses the wrong password with its own message.
        OtherDevice(email, "secret", signUp = true)
        submit(null, password = "wrong")
        assertTrue(shown(R.id.accountError))
        assertEquals("Invalid email or password", text(R.id.accountError))
        assertFalse(shown(R.id.signedInBox))

        // The form is still in sign-in mode; only the password is retyped.
        type(R.id.passwordInput, "secret")
        tap(R.id.btnSignIn)
        settle { shown(R.id.signedInBox) }
        assertEquals(email, text(R.id.accountEmail))
        assertEquals(1, queuedSyncs())

        // Signing out is checked without settle: the form returns at once and the repository no
        // longer reports a session.
        tap(R.id.btnSignOut)
        assertTrue(shown(R.id.authFormBox))
        assertFalse(shown(R.id.signedInBox))
        assertFalse(app.container.accountRepository.isSignedIn())
    }

    @Test
    fun syncNowMergesBothWaysAndCarriesTheVoiceSetting() {
        submit("Aisyah")
        val c = app.container
        c.voicePreferences.settings = c.voicePreferences.settings.copy(followSystemLanguage = false, languageTag = "ms", rate = 1.5f)
        runBlocking {
            c.placesRepository.save(SavedPlace(label = "Home", name = "Rumah", lat = 3.14, lon = 101.69))
            c.placesRepository.save(SavedPlace(label = "Gym", name = "Gym", lat = 3.15, lon = 101.70))
            c.searchHistoryRepository.record("kopi", "Kopi Ais Corner", "Bukit Bintang")
        }
        // The other device pushes a Work place stamped a minute ahead, newer than anything written
        // here.
        val phone = OtherDevice(email, "secret")
        val later = System.currentTimeMillis() + 60_000
        phone.push(places = listOf(SavedPlaceSync("p-work", "Work", "Menara", 3.16, 101.71, later, false)))

        // After one sync, both sides hold all three places, the recent query has reached the other
        // device, and the voice setting travelled as JSON whose lang is ms.
        syncNow()
        val labels = runBlocking { c.placesRepository.saved() }.map { it.label }.toSet()
        assertEquals(setOf("Home", "Gym", "Work"), labels)
        val pulled = phone.pull()
        assertEquals(setOf("Home", "Gym", "Work"), pulled.savedPlaces.map { it.label }.toSet())
        assertEquals(listOf("kopi"), pulled.recentSearches.map { it.query })
        assertEquals("ms", JSONObject(pulled.settings.single { it.key == "voice" }.value).getString("lang"))

        // A deletion here reaches the other device; one there, and its newer voice setting, come back.
        val gym = runBlocking { c.placesRepository.saved() }.single { it.label == "Gym" }
        runBlocking { c.placesRepository.delete(gym.id) }
        // The other device deletes Work with a later stamp and pushes a voice setting stamped
        // later than the local change.
        phone.push(
            places = listOf(SavedPlaceSync("p-work", "Work", "Menara", 3.16, 101.71, later + 1, true)),
            settings = listOf(SettingSync("voice", """{"follow":false,"lang":"en","voice":"","rate":0.8}""", later, false)),
        )
        syncNow()
        // Gym's deletion reached the other device as a deleted record, Work's deletion came back,
        // and the newer voice setting replaced the local one.
        assertEquals(listOf("Home"), runBlocking { c.placesRepository.saved() }.map { it.label })
        assertTrue(phone.pull().savedPlaces.single { it.label == "Gym" }.deleted)
        assertEquals("en", c.voicePreferences.settings.languageTag)
        assertEquals(0.8f, c.voicePreferences.settings.rate, 1e-6f)
        assertTrue(shown(R.id.signedInBox))
    }
}
