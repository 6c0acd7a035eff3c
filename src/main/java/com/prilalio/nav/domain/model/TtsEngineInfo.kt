package com.prilalio.nav.domain.model

/**
 * A TTS engine identified by its [packageName], with a display [label] and whether it is the
 * default choice.
 */
data class TtsEngineInfo(
    val packageName: String,
    val label: String,
    val isDefault: Boolean,
)
