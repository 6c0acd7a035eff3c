package com.prilalio.nav

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.radiobutton.MaterialRadioButton
import com.prilalio.nav.databinding.ActivitySettingsBinding
import com.prilalio.nav.ui.AppLanguage

/**
 * App settings: the app's language, the version, and the open-source licences.
 *
 * The language is not stored by the app: AppCompat keeps it as the per-app locale (the system's on
 * API 33+, AppCompat's own store below that, see the manifest), and this screen reads it back.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        renderLanguages()
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        binding.settingsAbout.text = getString(R.string.settings_version, version)
        binding.btnSettingsLicenses.setOnClickListener {
            startActivity(Intent(this, LicensesActivity::class.java))
        }
    }

    private fun renderLanguages() {
        val current = currentLanguageTag()
        val group = binding.languageGroup
        for (option in AppLanguage.options()) {
            val button = MaterialRadioButton(this).apply {
                id = View.generateViewId()
                tag = option.tag
                text = option.nativeLabel
            }
            group.addView(button)
            if (option.tag == current) group.check(button.id)
        }
        // Attached after the initial check, so opening the screen applies nothing.
        group.setOnCheckedChangeListener { g, checkedId ->
            val tag = g.findViewById<View>(checkedId)?.tag as? String ?: return@setOnCheckedChangeListener
            if (tag != currentLanguageTag()) {
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(AppLanguage.tagToApply(tag) ?: "")
                )
            }
        }
    }

    /** The applied per-app language as an [AppLanguage] tag; none, or one it doesn't offer, is SYSTEM. */
    private fun currentLanguageTag(): String {
        val tag = AppCompatDelegate.getApplicationLocales()[0]?.toLanguageTag() ?: AppLanguage.SYSTEM
        return if (AppLanguage.isSupported(tag)) tag else AppLanguage.SYSTEM
    }
}
