package com.prilalio.nav.domain.model

/**
 * A voice offered by a TTS engine. [requiresNetwork] tells whether the voice needs connectivity
 * to work.
 */
data class TtsVoiceInfo(
    val id: String,
    val name: String,
    val localeTag: String,
    val isDefault: Boolean,
    val requiresNetwork: Boolean,
)
