package com.prilalio.nav.ui.guidance

/**
 * Tracks whether the TTS engine is still speaking.
 *
 * Before the engine has ever spoken a longer deadline applies; once it has spoken, the
 * shorter steady deadline is used. Repeated failures up to the current limit mark the
 * engine as given up.
 */
class VoiceLiveness(
    private val firstDeadlineMs: Long = 20_000L,
    private val steadyDeadlineMs: Long = 12_000L,
    private val neverSpokeLimit: Int = 2,
    private val spokeLimit: Int = 4
) {
    private var everSpoke = false
    private var failures = 0

    /** True once failures reached the current limit; cleared by onSuccess or reset. */
    var gaveUp: Boolean = false
        private set

    /** Deadline for the NEXT check of pending (not-yet-spoken) utterances. */
    fun deadlineMs(): Long = if (everSpoke) steadyDeadlineMs else firstDeadlineMs

    /** An utterance completed (or played) — the engine is healthy; reset the budgets. */
    fun onSuccess() {
        failures = 0
        // From now on, deadlineMs and onFailure use the steady deadline and the larger limit.
        everSpoke = true
        gaveUp = false
    }

    /**
     * The deadline expired with pending utterances, or the engine reported an error. Returns
     * true once the failure limit has been reached and recovery is given up.
     */
    fun onFailure(): Boolean {
        failures++
        val limit = if (everSpoke) spokeLimit else neverSpokeLimit
        // With the defaults, two consecutive failures give up before any speech, and four after.
        // gaveUp stays true through further failures until onSuccess or reset.
        if (failures >= limit) gaveUp = true
        return gaveUp
    }

    /** New route / reset: back to the never-spoken budget. */
    fun reset() {
        failures = 0
        everSpoke = false
        gaveUp = false
    }
}
