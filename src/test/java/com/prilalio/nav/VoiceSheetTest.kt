/*
 * Tests the voice settings sheet inside MainActivity, using Robolectric's TextToSpeech and package
 * manager shadows. start() registers two TTS services, makes one of them the device default, adds
 * four voices across three locales, launches the app and, unless told not to, signals the engine
 * ready through Host. The tests open the sheet from the profile tab or from the layers sheet and
 * drive its dropdowns by calling their item-click listeners. They then check the listed items, the
 * saved VoicePreferences and the voice the shadow engine ends up with. One test checks that
 * nothing is spoken before Host.ttsReady() runs.
 */
package com.prilalio.nav

import android.app.Dialog
import android.content.ComponentName
import android.content.IntentFilter
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.slider.Slider
import com.prilalio.nav.data.local.VoicePreferences
import com.prilalio.nav.domain.model.VoiceSettings
import com.prilalio.stubs.host.Host
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The voice sheet through MainActivity, with the TTS engines and voices the host offers. */
@RunWith(RobolectricTestRunner::class)
class VoiceSheetTest : AppScreenTest() {
    companion object {
        /**
         * Package names of the two fake engines: GOOGLE becomes the device default in start(), and
         * FLITE is the engine one test switches to.
         */
        const val GOOGLE = "com.google.android.tts"
        const val FLITE = "org.example.flite"
    }

    /**
     * A getter, so it is read on each use after launch(); network voices carry this text as a
     * suffix in the voice list.
     */
    private val network get() = a.getString(R.string.voice_network_voice)

    /** Two engines (Google's the device default), four voices; then the app starts, its TTS ready or not. */
    private fun start(ready: Boolean = true) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Each engine gets both a labelled service entry and an intent filter for the TTS service
        // action, which is how TTS engines are found; the labels are what the engine dropdown
        // lists.
        for ((pkg, label) in listOf(FLITE to "Flite", GOOGLE to "Speech Services by Google")) {
            val service = ComponentName(pkg, "$pkg.Tts")
            shadowOf(app.packageManager).addServiceIfNotPresent(service).nonLocalizedLabel = label
            shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))
        }
        // Secure setting that names the default engine; the expected list puts Google's label
        // before Flite's even though Flite is registered first.
        Settings.Secure.putString(app.contentResolver, "tts_default_synth", GOOGLE)
        // Four voices: offline en-US, network en-GB, and one of each kind for ms-MY, so the
        // language list has three entries and Malay offers two voices.
        for ((name, tag, net) in listOf(Triple("en-us-local", "en-US", false), Triple("en-gb-net", "en-GB", true), Triple("ms-my-local", "ms-MY", false), Triple("ms-my-net", "ms-MY", true))) {
            ShadowTextToSpeech.addVoice(Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, net, emptySet()))
        }
        launch()
        // With ready false, the engine is created but never signalled ready, which the test-voice
        // test depends on.
        if (ready) Host.ttsReady()
    }

    /**
     * Non-null view lookup on the dialog; a missing id throws NullPointerException and fails the
     * test.
     */
    private fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
    private fun Dialog.text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Reads every adapter row as a string, in adapter order.
     */
    private fun Dialog.items(id: Int) = v<AutoCompleteTextView>(id).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
    /** Chooses [item] from the dropdown [id] as a tap on its row does. */
    private fun Dialog.pick(id: Int, item: String) {
        // Calls the listener directly with the item's index instead of opening the popup; if the
        // item isn't listed the index is -1 and the assertion fails with the item's text.
        v<AutoCompleteTextView>(id).onItemClickListener.onItemClick(null, null, items(id).indexOf(item).also { assertTrue(item, it >= 0) }, 0)
    }

    private fun openFromProfile(): Dialog {
        a.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.tabProfile
        // The tab switch is idled through the main looper before the profile's voice button is
        // tapped.
        ShadowLooper.idleMainLooper()
        tap(a.findViewById(R.id.btnProfileVoice)!!)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun profileOpensTheSheetListingTheHostsEnginesLanguagesAndVoicesWithThePreferredOneChosen() {
        start()
        val d = openFromProfile()
        // The first engine entry is the "default" label, followed by the installed engines.
        assertEquals(listOf(a.getString(R.string.voice_engine_default), "Speech Services by Google", "Flite"), d.items(R.id.engineInput))
        assertEquals(a.getString(R.string.voice_engine_default), d.text(R.id.engineInput))
        // One language per distinct voice locale, in display-name order.
        assertEquals(listOf("English (United Kingdom)", "English (United States)", "Malay (Malaysia)"), d.items(R.id.languageInput))
        // Following the app language (en-US), the pickers show its offline voice and are locked.
        assertEquals("English (United States)" to "en-us-local", d.text(R.id.languageInput) to d.text(R.id.voiceInput))
        assertTrue(!d.v<View>(R.id.languageLayout).isEnabled && !d.v<View>(R.id.voiceLayout).isEnabled)
        assertEquals(View.GONE, d.v<View>(R.id.tvVoiceNote).visibility)

        // Turning follow-system off unlocks the pickers so that a language can be chosen.
        tap(d.v(R.id.switchFollowSystem))
        d.pick(R.id.languageInput, "Malay (Malaysia)")
        // A network voice shows the network label after a middle dot, so picking one must use that
        // full text.
        assertEquals(setOf("ms-my-local", "ms-my-net · $network"), d.items(R.id.voiceInput).toSet())
        // Changing language first selects that language's offline voice.
        assertEquals("ms-my-local", d.text(R.id.voiceInput))
        d.pick(R.id.voiceInput, "ms-my-net · $network")
        // Choosing the network voice shows the network note, which was hidden while the offline
        // voice was chosen.
        assertEquals(network, d.text(R.id.tvVoiceNote))
    }

    @Test
    fun closingTheSheetFromTheLayersSheetStoresTheFormAndTheEngineSpeaksWithIt() {
        start()
        tap(a.findViewById(R.id.fabLayers)!!)
        val layers = ShadowDialog.getLatestDialog()
        // Opening voice settings from the layers sheet must close that sheet and leave only the
        // voice sheet showing.
        tap(layers.v(R.id.btnVoiceSettings))
        val d = ShadowDialog.getLatestDialog()
        assertTrue(!layers.isShowing && d.isShowing)
        // Kept to show that changing engine creates a new TextToSpeech instead of reusing this
        // one.
        val before = ShadowTextToSpeech.getLastTextToSpeechInstance()

        tap(d.v(R.id.switchFollowSystem))
        d.pick(R.id.voiceInput, "en-gb-net · $network")
        d.v<Slider>(R.id.rateSlider).value = 1.5f
        d.pick(R.id.engineInput, "Flite")
        // The sheet is dismissed and the main looper idled before the preferences are read.
        d.dismiss()
        ShadowLooper.idleMainLooper()
        // Stored: follow-system off, language still en-US because only the voice changed, the
        // en-GB network voice, rate 1.5 and Flite.
        assertEquals(VoiceSettings(false, "en-US", "en-gb-net", 1.5f, FLITE), VoicePreferences(a).settings)

        // The engine restarts on Flite and, once ready, takes the voice.
        Host.ttsReady()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotSame(before, tts)
        // The new engine holds the stored voice once it has reported ready.
        assertEquals("en-gb-net", shadowOf(tts).currentVoice.name)
    }

    @Test
    fun testVoiceSaysSoBeforeTtsIsReadyAndSpeaksOnceItIs() {
        start(ready = false)
        val d = openFromProfile()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Before ready, the test button shows the no-voices note and speaks nothing.
        tap(d.v(R.id.btnTestVoice))
        assertEquals(a.getString(R.string.voice_no_voices), d.text(R.id.tvVoiceNote))
        assertEquals(null, tts.lastSpokenText)

        Host.ttsReady()
        tap(d.v(R.id.btnTestVoice))
        // After ready, the same button speaks some non-blank text and the note is hidden again.
        assertTrue(tts.lastSpokenText!!.isNotBlank())
        assertEquals(View.GONE, d.v<View>(R.id.tvVoiceNote).visibility)
    }
}
