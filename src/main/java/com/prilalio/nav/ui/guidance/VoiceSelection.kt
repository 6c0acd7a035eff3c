package com.prilalio.nav.ui.guidance

import com.prilalio.nav.domain.model.TtsEngineInfo
import com.prilalio.nav.domain.model.TtsVoiceInfo
import com.prilalio.nav.domain.model.VoiceSettings
import java.util.Locale

/**
 * Pure, framework-free helpers for the TTS-voice settings panel.
 *
 * Kept free of Android types — everything operates on the inert value types in
 * `domain.model` — so the panel's selection logic is unit-testable without
 * Robolectric or a mock `TextToSpeech`.
 *
 * This code only decides WHICH values to show/apply. ([isFullyOffline] just REFLECTS
 * the resolved voice so the UI can show the offline badge.)
 */
object VoiceSelection {

    /** Minimum settable speaking rate. */
    const val MIN_RATE = 0.5f

    /** Maximum settable speaking rate (2× fast speech). */
    const val MAX_RATE = 2.0f

    /** Clamp a raw rate into [[MIN_RATE]], [[MAX_RATE]]. `NaN` (never a valid rate) maps to
     *  the neutral `1.0f` so a corrupt value can't reach `setSpeechRate`. Pure/testable. */
    fun clampRate(rate: Float): Float {
        // NaN must be caught first: coerceIn would pass NaN through unchanged.
        if (rate.isNaN()) return 1.0f
        // Infinities clamp too: +Inf gives MAX_RATE and -Inf gives MIN_RATE.
        return rate.coerceIn(MIN_RATE, MAX_RATE)
    }

    /**
     * The distinct language tags (BCP-47) the installed voices cover, sorted for a
     * stable UI order. Blank tags are dropped. Pure/testable — no `TextToSpeech`.
     */
    fun languages(voices: List<TtsVoiceInfo>): List<String> =
        voices.map { it.localeTag }.filter { it.isNotBlank() }.distinct().sorted()

    /**
     * The voices that match [tag] (the active/chosen locale), matched on the
     * primary subtag so "en-GB" ≡ "en-US" (any English voice). Returns the full
     * filtered list (every regional variant of the language). Pure/testable.
     */
    fun voicesFor(voices: List<TtsVoiceInfo>, tag: String): List<TtsVoiceInfo> {
        // A blank tag resolves no voices, so preferredVoice is null and isFullyOffline is false.
        if (tag.isBlank()) return emptyList()
        // substringBefore returns the whole tag when there is no hyphen, so "en" matches "en-GB".
        // Lowercasing both sides makes "EN-gb" match "en-US".
        val primary = tag.substringBefore('-').lowercase()
        val byPrimary = voices.filter {
            it.localeTag.substringBefore('-').lowercase() == primary
        }
        // Fall back to an exact tag match if the primary-subtag form is empty.
        return byPrimary.ifEmpty { voices.filter { it.localeTag == tag } }
    }

    /**
     * The voice the picker should show as currently selected for [settings]: the voice
     * whose id == `settings.voiceId` among those matching its language, else the
     * language's default, else the first offline voice, else the first voice, else null
     * (no voices resolved for the language). Pure/testable.
     *
     * Note this is free to resolve to a NETWORK voice.
     */
    fun preferredVoice(
        voices: List<TtsVoiceInfo>,
        settings: VoiceSettings,
    ): TtsVoiceInfo? {
        // The fallback order is: the saved id, then the engine default, then an offline voice,
        // then any voice.
        val candidates = voicesFor(voices, settings.languageTag)
        // The blank check stops a blank saved id from matching a voice whose id is also blank. A
        // blank id falls through to the default.
        return candidates.firstOrNull { it.id == settings.voiceId && settings.voiceId.isNotBlank() }
            ?: candidates.firstOrNull { it.isDefault }
            ?: candidates.firstOrNull { !it.requiresNetwork }
            ?: candidates.firstOrNull()
    }

    /**
     * True iff [settings]'s resolved voice (per [preferredVoice]) is offline-only. Drives
     * the "fully offline" badge. False when no voice resolves, or when the resolved
     * voice requires network.
     */
    fun isFullyOffline(voices: List<TtsVoiceInfo>, settings: VoiceSettings): Boolean =
        preferredVoice(voices, settings)?.let { !it.requiresNetwork } ?: false

    /**
     * Default-first, then alphabetical engine ordering for the engine picker: the
     * device's current TTS engine leads, the rest follow alphabetically.
     * Pure/testable. Does NOT mutate [engines].
     */
    fun orderedEngines(engines: List<TtsEngineInfo>): List<TtsEngineInfo> =
        engines.sortedWith(compareByDescending<TtsEngineInfo> { it.isDefault }
            .thenBy { it.label.lowercase() })

    /**
     * The engine package that should be SHOWN as selected in the engine picker given the
     * persisted [chosen] package and the live [engines] list the app can actually see.
     * Returns [chosen] only when it is non-blank and present in [engines]; otherwise
     * an empty string (nothing selected). Pure/testable — no Android types.
     */
    fun resolveEnginePackage(engines: List<TtsEngineInfo>, chosen: String): String {
        if (chosen.isBlank()) return ""
        // A saved package that is no longer installed shows as "" (nothing selected) rather than a
        // stale entry.
        return if (engines.any { it.packageName == chosen }) chosen else ""
    }
}
