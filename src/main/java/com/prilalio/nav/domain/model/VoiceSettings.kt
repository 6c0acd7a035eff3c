package com.prilalio.nav.domain.model

/**
 * Voice settings.
 *
 *  - [followSystemLanguage] — whether the system language is used instead of [languageTag].
 *  - [languageTag] — BCP-47 tag like "en", "zh-MY", "ms".
 *  - [voiceId] — voice name in the engine, or "" when unset.
 *  - [rate] — speaking rate multiplier.
 *  - [enginePackage] — TTS engine package, or "" when unset.
 */
data class VoiceSettings(
    val followSystemLanguage: Boolean = true,
    val languageTag: String = "",
    val voiceId: String = "",
    val rate: Float = 1.0f,
    val enginePackage: String = ""
)
