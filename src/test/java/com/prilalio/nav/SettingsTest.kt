/*
 * Drives SettingsActivity and LicensesActivity under Robolectric, and each test builds its own
 * fresh activity with setup(), reads views by id and checks what they show or start. The language
 * test relies on the choice being kept in AppCompatDelegate's application locales, so a second
 * activity built afterwards must check the same radio button. The other tests compare the manifest
 * version name, the intent recorded by the shadow activity and the licences text.
 */
package com.prilalio.nav

import android.content.ComponentName
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.button.MaterialButton
import com.prilalio.nav.ui.AppLanguage
import com.prilalio.stubs.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        /**
         * Runs once for the class, before any activity is built.
         */
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and any listeners
     * wired in those callbacks exist when a test reads them.
     */
    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Returns the checked button's tag, which the tests compare with language codes; if nothing is
     * checked the id is -1 and requireViewById throws, which fails the test.
     */
    private fun checkedTag(group: RadioGroup) = group.requireViewById<RadioButton>(group.checkedRadioButtonId).tag

    @Test
    fun choosingALanguageAppliesItAndKeepsItChecked() {
        val group = openSettings().requireViewById<RadioGroup>(R.id.languageGroup)
        // The buttons must appear in the same order as AppLanguage.options(), each labelled with
        // that option's native name.
        assertEquals(AppLanguage.options().map { it.nativeLabel },
            (0 until group.childCount).map { (group.getChildAt(it) as RadioButton).text.toString() })
        assertEquals(AppLanguage.SYSTEM, checkedTag(group))

        // Clicking the "ta" button must set the app locales to exactly "ta", and a newly built
        // screen must then read that back as its checked tag.
        group.findViewWithTag<RadioButton>("ta")!!.performClick()
        assertEquals("ta", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        val reopened = openSettings().requireViewById<RadioGroup>(R.id.languageGroup)
        assertEquals("ta", checkedTag(reopened))

        // System default clears the override: an empty list follows the device.
        reopened.findViewWithTag<RadioButton>(AppLanguage.SYSTEM)!!.performClick()
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun versionLineShowsTheManifestVersionName() {
        val activity = openSettings()
        // Flag 0 asks for no extra package details, because only versionName is read.
        val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertEquals("1.0", versionName)
        // The about line is the settings_version format string filled with that version name.
        assertEquals(activity.getString(R.string.settings_version, "1.0"),
            activity.requireViewById<TextView>(R.id.settingsAbout).text.toString())
    }

    @Test
    fun licencesButtonOpensTheLicencesScreen() {
        val activity = openSettings()
        activity.requireViewById<MaterialButton>(R.id.btnSettingsLicenses).performClick()
        // nextStartedActivity takes the first intent the shadow recorded, so the click must start
        // LicensesActivity by explicit component.
        assertEquals(ComponentName(activity, LicensesActivity::class.java),
            shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun licencesScreenListsTheLibrariesAndTheirLicences() {
        // Built directly rather than through the settings button, so this checks only the screen's
        // own text.
        val activity = Robolectric.buildActivity(LicensesActivity::class.java).setup().get()
        val text = activity.requireViewById<TextView>(R.id.licensesText).text.toString()
        assertTrue(text, text.contains("OkHttp — Apache License 2.0"))
        assertTrue(text, text.contains("Material Components"))
    }
}
