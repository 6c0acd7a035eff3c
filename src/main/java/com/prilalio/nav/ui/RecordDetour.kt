package com.prilalio.nav.ui

/** Records a detour for the given origin/destination key and route signature. */
suspend fun MapViewModel.recordDetour(od: String, sig: String) {
    // Not wrapped in runCatching, so repository errors reach the caller.
    container.learningRepository.recordDetour(od, sig)
}
