package com.prilalio.nav.ui.guidance

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.prilalio.nav.data.local.VoicePreferences
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.RouteStep
import com.prilalio.nav.domain.model.TtsEngineInfo
import com.prilalio.nav.domain.model.TtsVoiceInfo
import com.prilalio.nav.domain.model.VoiceSettings
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plays per-maneuver instructions with on-device Android TTS.
 *
 * The engine package comes from the voice settings; "" uses the device default.
 * Approach cues fire at speed-derived distance gates, the maneuver itself at the
 * turn-now distance, and the last step ends with arrival announcements.
 */
class TtsGuidanceEngine(context: Context, prefs: VoicePreferences) : GuidanceEngine {

    // ── State ──────────────────────────────────────────────────────────────────

    private val appContext = context.applicationContext

    private var tts: TextToSpeech? = null
    @Volatile private var ttsReady = false
    /** Package currently bound to [tts]; "" = device default. */
    private var boundEngine = ""

    private var steps: List<RouteStep> = emptyList()
    private var stepPoints: List<LatLng> = emptyList()
    override var currentIndex: Int = -1
        private set
    override val total: Int get() = steps.size

    // Progressive distance gates for the current step (derived from its length).
    private var gates: List<Double> = emptyList()

    // How many of the gates have been spoken for the current step.
    private var fired = 0

    /** True once the engine has exhausted its retries and been abandoned. */
    val voiceUnavailable: Boolean
        get() = liveness.gaveUp

    /** Invoked once the watchdog or the engine's errors give up on the engine. */
    var onVoiceUnavailable: (() -> Unit)? = null

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        if (muted) tts?.stop()
    }

    // Hard-muted globally?
    private var muted = false

    // ── Initialization ─────────────────────────────────────────────────────────

    private fun initEngine(pkg: String) {
        boundEngine = pkg
        ttsReady = false
        // Cancel any in-flight watchdog before tearing down the old engine.
        cancelWatchdog()
        inFlight = false
        queued = null
        tts?.shutdown()
        tts = if (pkg.isBlank()) TextToSpeech(appContext, initListener)
              else TextToSpeech(appContext, initListener, pkg)
        tts?.setOnUtteranceProgressListener(progressListener)
    }

    // ── Engine + voice discovery (all through raw android.speech.tts API) ─────

    /** Enumerate installed TTS engines, flagging the system default. */
    fun availableEngines(): List<TtsEngineInfo> {
        val pm = appContext.packageManager
        val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        // The system-wide default synth package.
        val defaultPkg = defaultEnginePackage()
        val services = pm.queryIntentServices(intent, 0).orEmpty()
        return services.mapNotNull { ri ->
            val pkg = ri.serviceInfo?.packageName ?: return@mapNotNull null
            val label = ri.loadLabel(pm)?.toString()?.takeIf { it.isNotBlank() }
                ?: pkg
            TtsEngineInfo(
                packageName  = pkg,
                label        = label,
                isDefault    = pkg == defaultPkg
            )
        }.distinctBy { it.packageName }
    }

    private fun defaultEnginePackage(): String? = try {
        Settings.Secure.getString(appContext.contentResolver, DEFAULT_SYNTH_SETTING)
            ?.substringBefore("/")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    /**
     * List voices for the currently-bound engine.
     * Uses `tts.getVoices()` (null-safe).
     */
    fun availableVoices(): List<TtsVoiceInfo> {
        val engine = tts ?: return emptyList()
        val defaultVoiceName = engine.defaultVoice?.name
        return engine.voices.orEmpty().map { v ->
            TtsVoiceInfo(
                id                   = v.name,
                name                 = v.name,   // raw name; opaque IDs are common
                localeTag            = v.locale.toLanguageTag(),
                isDefault            = v.name == defaultVoiceName,
                requiresNetwork      = v.isNetworkConnectionRequired
            )
        }
    }

    // ── Settings ──────────────────────────────────────────────────────────────

    fun voiceSettings(): VoiceSettings = settings

    private var settings: VoiceSettings = prefs.settings

    /** Apply settings live; reinits the engine if the engine package changed. */
    fun applySettings(s: VoiceSettings) {
        val resolved = VoiceSelection.resolveEnginePackage(availableEngines(), s.enginePackage)
        val engineChanged = resolved != boundEngine
        settings = s.copy(rate = VoiceSelection.clampRate(s.rate))
        // A settings change (incl. a retried/new voice) is a fresh chance to play.
        liveness.reset()
        if (engineChanged) {
            initEngine(resolved)   // onInit callback will call applySettings(settings) again
            return
        }
        val tts = this.tts ?: return
        // Apply language before rate; silent fallback on unsupported locale.
        val locale: Locale? = when {
            settings.followSystemLanguage -> appLocale()
            settings.languageTag.isNotBlank() -> Locale.forLanguageTag(settings.languageTag)
            else -> null // "use default" = follow device: leave untouched
        }
        if (locale != null) {
            val langResult = tts.setLanguage(locale)
            // Silent demotion: unsupported locale → fall back to English quietly.
            if (langResult == TextToSpeech.LANG_MISSING_DATA ||
                langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.ENGLISH)
            }
        }
        tts.setSpeechRate(settings.rate)
        if (!settings.followSystemLanguage) {
            VoiceSelection.preferredVoice(availableVoices(), settings)?.let { pick ->
                tts.voices?.firstOrNull { it.name == pick.id }?.let { tts.voice = it }
            }
        }
    }

    // App's first configured locale, or the device default.
    private fun appLocale(): Locale = try {
        appContext.resources.configuration.locales[0]
            ?: Locale.getDefault()
    } catch (e: Exception) { Locale.getDefault() }

    /** Speak a short Settings sample. */
    fun preview(): Boolean {
        if (voiceUnavailable || !ttsReady) return false
        tts?.speak("In 300 meters, turn left. You have arrived at your destination.", TextToSpeech.QUEUE_FLUSH, null, "nav-preview")
        return true
    }

    // ── Route control ─────────────────────────────────────────────────────────

    /** Load the maneuver list for a new route and announce the first step. */
    override fun start(steps: List<RouteStep>) = start(steps, emptyList())

    /** Maneuver locations parallel to [steps]: where each step's distance is measured to. */
    fun start(steps: List<RouteStep>, stepPoints: List<LatLng>) {
        this.steps = steps
        this.stepPoints = stepPoints
        currentIndex = if (steps.isEmpty()) -1 else 0
        resetStepFlags()
        speakCurrent()
    }

    /** Move to the next step. */
    override fun advance(): RouteStep? {
        if (steps.isEmpty()) return null
        currentIndex = (currentIndex + 1).coerceAtMost(steps.lastIndex)
        resetStepFlags()
        speakCurrent()
        return steps.getOrNull(currentIndex)
    }

    override fun speakCurrent() {
        val step = steps.getOrNull(currentIndex) ?: return
        speak(maneuverLine(step, kmh))
    }

    // Feed a GPS fix: speaks any due cue and returns progress for display,
    // or null when no route is active.
    fun onPosition(lat: Double, lon: Double, speedKmh: Double): NavProgress? {
        if (steps.isEmpty() || currentIndex < 0) return null
        // Latest reported speed drives TURN-NOW timing and the gate positions.
        kmh = speedKmh.takeUnless { it.isNaN() }?.coerceAtLeast(0.0) ?: 0.0
        var idx = currentIndex
        val step = steps[idx]
        val distToTurn = distanceToTurn(idx, lat, lon)

        // Track the closest this maneuver point has been — the approach record.
        if (distToTurn < minDistSeen) minDistSeen = distToTurn

        val turnAt = SpeedAdaptive.turnAtM(kmh)
        val isLast = idx == steps.lastIndex
        val receded = minDistSeen <= SpeedAdaptive.advanceWithinM(kmh) &&
            distToTurn > minDistSeen + SpeedAdaptive.advanceRecedeM(kmh)

        val phase: GuidancePhase = when {
            // Last leg within turn-now distance: the arrival line plays once.
            isLast && distToTurn <= turnAt -> {
                if (!arrivalDone) {
                    arrivalDone = true
                    speak(arrivalLine(lat, lon))
                }
                GuidancePhase.ARRIVED
            }
            distToTurn <= turnAt || (receded && !isLast) -> {
                GuidancePhase.TURN_NOW.also {
                    // Announce the maneuver WITHOUT a distance prefix: "TURN NOW".
                    speak(maneuverLine(step, kmh))
                    idx = (idx + 1).coerceAtMost(steps.lastIndex)
                    currentIndex = idx
                    resetStepFlags()   // new step → new gate plan + new approach record
                }
            }
            // Last leg within ARRIVE_NEAR_METERS: one arrival warning, then one
            // "just ahead" within ARRIVE_JUST_AHEAD_METERS.
            isLast && distToTurn <= ARRIVE_NEAR_METERS -> {
                if (!arrivedWarned) {
                    arrivedWarned = true
                    speak("You will arrive at your destination in ${SpeedAdaptive.speakDistance(distToTurn, kmh)}.")
                } else if (!justAheadSpoken && distToTurn <= ARRIVE_JUST_AHEAD_METERS) {
                    justAheadSpoken = true
                    destSide = destinationSide(lat, lon)
                    // "ahead" is said already: only a side is added.
                    speak("Your destination is just ahead${if (destSide == "ahead") "" else sideSuffix()}.")
                }
                GuidancePhase.NEAR_ARRIVAL
            }
            else -> {
                // Progressive gates: speak every unfired gate we've closed to.
                // Lane detail joins only on gates within 400 m.
                while (fired < gates.size && distToTurn <= gates[fired]) {
                    val wide = gates[fired] > 400.0
                    fired++
                    speak("${SpeedAdaptive.speakDistance(distToTurn, kmh)}, ${cueText(step, !wide, kmh)}.")
                }
                GuidancePhase.APPROACH
            }
        }
        prevLat = lat; prevLon = lon
        // ETA totals: current leg scaled by remaining fraction; later legs
        // counted in full.
        val shownStep = steps[idx]
        // Derived here (rather than aliasing distToTurn from the branch) so it
        // is based on the FINAL advanced idx.
        val distanceToTurn = distanceToTurn(idx, lat, lon)
        val curLeg = steps.getOrNull(idx - 1)
        val curLegRemS = if (curLeg != null && curLeg.distanceM > 0.0)
            (distanceToTurn / curLeg.distanceM).coerceIn(0.0, 1.0) * curLeg.durationS
        else 0.0
        val remDist = distanceToTurn + steps.drop(idx).sumOf { it.distanceM }
        val remDur  = curLegRemS + steps.drop(idx).sumOf { it.durationS }
        return NavProgress(
            index                  = idx,
            step                   = shownStep,
            distanceToTurn         = distanceToTurn,
            phase                  = phase,
            remainingMeters        = remDist,
            remainingSeconds       = remDur
        )
    }

    override fun stop() {
        currentIndex = -1
        resetStepFlags()
        queued = null
        tts?.stop()
    }

    /** Must be called when the owning component is destroyed. */
    fun shutdown() {
        cancelWatchdog()
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    // ── Internal ───────────────────────────────────────────────────────────────

    private val initListener = TextToSpeech.OnInitListener { status ->
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true
            applySettings(settings)
        }
    }

    // Single in-flight guard: at most one utterance at a time.
    private var inFlight = false
    // One pending utterance (latest wins) for queue-during-speaking.
    private var queued: String? = null
    // Monotonic counter for per-utterance IDs.
    private var utteranceSeq = 0
    // Main-thread handler for hop-back and dead-engine watchdog.
    private val mainHandler = Handler(Looper.getMainLooper())
    // The single active watchdog runnable (null when none armed).
    private var watchdog: Runnable? = null
    // Consecutive-failure / dead-engine counter. All state is confined to the main thread.
    private val liveness = VoiceLiveness()

    // Running "how close did we get" minimum for the current maneuver; drives
    // advance detection.
    private var minDistSeen = Double.POSITIVE_INFINITY
    // Last-leg arrival state, cleared whenever the step changes.
    private var arrivedWarned = false        // one-shot "you will arrive in X" warning
    private var justAheadSpoken = false      // "just ahead" spoken this leg
    private var arrivalDone = false           // "you have arrived" spoken
    // Destination side (null = not yet captured for this leg).
    private var destSide: String? = null
    // Previous GPS fix (NaN = no fix yet this leg).
    private var prevLat = Double.NaN
    private var prevLon = Double.NaN
    // Last reported speed in km/h.
    private var kmh = 0.0

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) {
            onUtteranceFinished(utteranceId, ok = true)
        }

        @Deprecated("required override")
        override fun onError(utteranceId: String?) {
            onUtteranceFinished(utteranceId, ok = false)
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            onUtteranceCancelled(utteranceId)
        }
    }

    private fun resetStepFlags() {
        // Plan this maneuver's gates from the length of the leg that leads to it (the step before,
        // as in the ETA below) and the current speed.
        gates = steps.getOrNull(currentIndex - 1)?.let { SpeedAdaptive.gatesFor(kmh, it.distanceM) }.orEmpty()
        fired = 0
        arrivedWarned = false
        justAheadSpoken = false
        arrivalDone = false
        destSide = null
        prevLat = Double.NaN; prevLon = Double.NaN
        minDistSeen = Double.POSITIVE_INFINITY
    }

    // ── Lane / name cue assembly ──────────────────────────────────────────────

    /** Approach cue: maneuver line plus optional exit, lane and signal notes. */
    private fun cueText(step: RouteStep, withLanes: Boolean, kmh: Double): String {
        val main = when {
            // Shortened form on major roads.
            SpeedAdaptive.isMajorRoad(kmh, step.shield, step.speedLimitKmh) ->
                SpeedAdaptive.shortenForMainRoad(step.text, step.shield)
            else -> step.text
        }
        val parts = mutableListOf(main)
        // Exit number for roundabouts, unless the text already mentions an exit.
        val exit = step.exitNumber
        if ((step.maneuver == "roundabout" || step.maneuver == "exit_roundabout") &&
            exit != null && exit > 0 &&
            !main.lowercase(Locale.getDefault()).contains("exit")) {
            parts.add("Take exit $exit")
        }
        if (withLanes) lanePhrase(step)?.let { parts.add(it) }
        // Traffic-light control as a hazard note.
        if (step.control == "traffic_light") parts.add("Traffic signals ahead")
        return parts.joinToString(". ")
    }

    /** Spoken lane guidance, or null when nothing useful is known/needed. */
    private fun lanePhrase(step: RouteStep): String? {
        val lanes = LaneGuidance.decode(step.lanes)
        if (lanes.size < 2) return null
        val active = lanes.indices.filter { lanes[it].active }
        if (active.isEmpty()) return null
        if (active.size == lanes.size) return "Any lane will do"
        // What the active lanes are for: each lane's action word, distinct and sorted, joined
        // with "or" ("going straight or turning left").
        val verb = active.map { actionWord(lanes[it].actions) }.filter { it.isNotBlank() }
            .distinct().sorted().joinToString(" or ")
        val position = when {
            active.size == 1 && active[0] == 0 -> "into the left lane"
            active.size == 1 && active[0] == lanes.size - 1 -> "into the right lane"
            active.size == 1 && lanes.size == 3 -> "into the middle lane"
            active.size == 1 -> "into lane ${active[0] + 1} of ${lanes.size}"
            active.first() == 0 && active.last() == 1 -> "into the left two lanes"
            active.last() == lanes.size - 1 && active.first() == lanes.size - 2 ->
                "into the right two lanes"
            else -> "into lanes ${active.first() + 1} to ${active.last() + 1} of ${lanes.size}"
        }
        return if (verb.isBlank()) "Get $position" else "Get $position ($verb)"
    }

    private fun actionWord(actions: List<LaneAction>): String = when {
        actions.any { it == LaneAction.LEFT ||
            it == LaneAction.SHARP_LEFT ||
            it == LaneAction.SLIGHT_LEFT } -> "turning left"
        actions.any { it == LaneAction.RIGHT ||
            it == LaneAction.SHARP_RIGHT ||
            it == LaneAction.SLIGHT_RIGHT } -> "turning right"
        actions.any { it == LaneAction.MERGE_LEFT } -> "merging left"
        actions.any { it == LaneAction.MERGE_RIGHT } -> "merging right"
        actions.any { it == LaneAction.REVERSE } -> "for a U-turn"
        actions.any { it == LaneAction.THROUGH } -> "going straight"
        else -> ""
    }

    private fun sideSuffix(): String = when (destSide) {
        "left" -> " on your left"
        "ahead" -> " ahead"
        "right" -> " on your right"
        else -> ""
    }

    private fun arrivalLine(lat: Double, lon: Double): String {
        destSide = destSide ?: destinationSide(lat, lon)
        return "You have arrived at your destination${sideSuffix()}."
    }

    /** Destination side from bearing-to-destination vs direction of travel.
     *  null when no usable fix yet (no "just ahead" claims then). */
    private fun destinationSide(lat: Double, lon: Double): String? {
        val dest = steps.lastOrNull()?.point ?: stepPoints.lastOrNull() ?: return null
        if (prevLat.isNaN()) return null
        val heading = bearing(prevLat, prevLon, lat, lon)
        val toDest = bearing(lat, lon, dest.lat, dest.lon)
        val rel = ((toDest - heading + 540.0) % 360.0) - 180.0
        return when {
            rel <= -15.0 -> "left"
            rel >= 15.0 -> "right"
            else -> "ahead"
        }
    }

    private fun bearing(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val f1 = Math.toRadians(aLat); val f2 = Math.toRadians(bLat)
        val dl = Math.toRadians(bLon - aLon)
        val y = Math.sin(dl) * Math.cos(f2)
        val x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0
    }

    private fun speak(text: String) {
        if (muted || voiceUnavailable || !ttsReady) return
        if (text.isBlank()) return
        if (inFlight) { queued = text; return }   // track, don't cancel
        val engine = tts ?: return
        inFlight = true
        armWatchdog()
        // Unique per-utterance ID.
        val id = "nav-${++utteranceSeq}"
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    // Fires on the TTS engine's binder thread; hop to main before touching
    // the queue or watchdog (all queue/watchdog state is main-thread only).
    // A late callback of an earlier utterance leaves the current one alone.
    private fun onUtteranceFinished(utteranceId: String?, ok: Boolean) {
        mainHandler.post {
            if (utteranceId != "nav-$utteranceSeq") return@post
            cancelWatchdog()
            inFlight = false
            if (ok) liveness.onSuccess() else if (liveness.onFailure()) onVoiceUnavailable?.invoke()
            queued?.let { q -> queued = null; if (!voiceUnavailable) speak(q) }
        }
    }

    // onStop fires when the engine was stop()'d. That is NOT a capability
    // failure — no liveness failure is counted; just clear in-flight and
    // release the queued utterance.
    private fun onUtteranceCancelled(utteranceId: String?) {
        mainHandler.post {
            if (utteranceId != "nav-$utteranceSeq") return@post
            cancelWatchdog()
            inFlight = false
            queued?.let { q -> queued = null; if (!muted && !voiceUnavailable) speak(q) }
        }
    }

    // Arm a one-shot watchdog. If [inFlight] is still true when it fires the
    // engine has stalled; onFailure() counts it and, after consecutive failures,
    // gives up — disabling voice and notifying the listener. Never speaks/drains.
    private fun armWatchdog() {
        cancelWatchdog()
        val r = Runnable {
            if (inFlight) {
                inFlight = false
                queued = null
                // onFailure returns true when consecutive stalls exhaust
                // retries — fire the callback.
                if (liveness.onFailure()) {
                    onVoiceUnavailable?.invoke()
                }
            }
        }
        watchdog = r
        mainHandler.postDelayed(r, liveness.deadlineMs())
    }

    private fun cancelWatchdog() {
        watchdog?.let { mainHandler.removeCallbacks(it) }
        watchdog = null
    }

    private fun distanceToTurn(index: Int, lat: Double, lon: Double): Double {
        val pt = stepPoints.getOrNull(index)
        return if (pt != null) {
            haversine(lat, lon, pt.lat, pt.lon)
        } else {
            steps.getOrNull(index)?.distanceM ?: Double.POSITIVE_INFINITY
        }
    }

    /** Maneuver utterance, shortened on major roads. */
    private fun maneuverLine(step: RouteStep, kmh: Double): String {
        return if (SpeedAdaptive.isMajorRoad(kmh, step.shield, step.speedLimitKmh))
            SpeedAdaptive.shortenForMainRoad(step.text, step.shield)
        else step.text
    }

    // ── Geometry ───────────────────────────────────────────────────────────────

    private fun haversine(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            sin(dLon / 2).let { it * it }
        return 2.0 * r * atan2(sqrt(h), sqrt(1.0 - h))
    }

    // Runs after every property above is initialized.
    init {
        boundEngine = VoiceSelection.resolveEnginePackage(availableEngines(), settings.enginePackage)
        initEngine(boundEngine)
    }

    private companion object {
        /** Distance on the last leg at which the arrival warning is spoken, in metres. */
        const val ARRIVE_NEAR_METERS = 300.0
        /** Distance at which "just ahead" is spoken, in metres. */
        const val ARRIVE_JUST_AHEAD_METERS = 80.0
        const val DEFAULT_SYNTH_SETTING = "tts_default_synth"
    }
}
