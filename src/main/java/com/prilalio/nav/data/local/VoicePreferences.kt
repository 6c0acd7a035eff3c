/*
 * Persists voice guidance settings as five keys in a private SharedPreferences file opened from
 * the application context, so holding this object does not keep an activity alive. Reading
 * settings rebuilds a VoiceSettings from those keys with fixed defaults, and writing it stores all
 * five in one editor batch.
 */
package com.prilalio.nav.data.local

import android.content.Context
import android.content.SharedPreferences
import com.prilalio.nav.domain.model.VoiceSettings
import com.prilalio.nav.ui.guidance.VoiceSelection

/**
 * Read/write the user's [VoiceSettings] in a dedicated SharedPreferences file.
 */
class VoicePreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * With nothing stored yet this gives follow-system true, empty language, voice and engine
     * strings, and rate 1.0; the elvis guards turn a null string into an empty one.
     */
    var settings: VoiceSettings
        get() = VoiceSettings(
            followSystemLanguage = prefs.getBoolean(KEY_FOLLOW, true),
            languageTag = prefs.getString(KEY_LANG, "") ?: "",
            voiceId = prefs.getString(KEY_VOICE, "") ?: "",
            rate = prefs.getFloat(KEY_RATE, 1.0f),
            enginePackage = prefs.getString(KEY_ENGINE, "") ?: "",
        )
        set(value) {
            prefs.edit()
                .putBoolean(KEY_FOLLOW, value.followSystemLanguage)
                .putString(KEY_LANG, value.languageTag)
                .putString(KEY_VOICE, value.voiceId)
                .putFloat(KEY_RATE, VoiceSelection.clampRate(value.rate))
                .putString(KEY_ENGINE, value.enginePackage)
                .apply()
        }

    private companion object {
        private const val FILE = "prilalio_voice"
        private const val KEY_FOLLOW = "follow_system"
        private const val KEY_LANG = "language_tag"
        private const val KEY_VOICE = "voice_id"
        private const val KEY_RATE = "rate"
        private const val KEY_ENGINE = "engine_package"
    }
}
