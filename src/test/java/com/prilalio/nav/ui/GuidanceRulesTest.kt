package com.prilalio.nav.ui

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.prilalio.nav.PrilalioApp
import com.prilalio.nav.data.local.VoicePreferences
import com.prilalio.nav.domain.model.Lane
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.RouteStep
import com.prilalio.nav.ui.guidance.GuidancePhase
import com.prilalio.nav.ui.guidance.NavProgress
import com.prilalio.nav.ui.guidance.SpeedAdaptive
import com.prilalio.nav.ui.guidance.TtsGuidanceEngine
import com.prilalio.nav.ui.speedo.SpeedGauge
import com.prilalio.stubs.host.Host
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The guidance rules under the drive: SpeedAdaptive's gates and rounding, the engine's phases, the speedometer's tick. */
@RunWith(RobolectricTestRunner::class)
class GuidanceRulesTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = Host.prepare()
    }

    /** A point [east] and [north] metres from a fixed start. */
    private fun at(east: Double, north: Double) = LatLng(
        3.0 + Math.toDegrees(north / 6_371_000.0),
        101.0 + Math.toDegrees(east / (6_371_000.0 * Math.cos(Math.toRadians(3.0)))),
    )

    // 1 km east, then left into a 250 m street; the turn's middle-left lane is the one to take.
    private val steps = listOf(
        RouteStep("Head east on Jalan A", 1000.0, 60.0, "depart", at(0.0, 0.0)),
        RouteStep(
            "Turn left onto Jalan B", 250.0, 30.0, "turn", at(1000.0, 0.0), "left",
            lanes = listOf(Lane(0x008, 1, 0), Lane(0x00A, 1, 1), Lane(0x002, 0, 0), Lane(0x042, 0, 0)),
        ),
        RouteStep("You have arrived", 0.0, 0.0, "arrive", at(1000.0, 250.0)),
    )

    private val app = ApplicationProvider.getApplicationContext<PrilalioApp>()
    private val engine = TtsGuidanceEngine(app, VoicePreferences(app)).also {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        it.start(steps, steps.map { s -> s.point!! })
    }
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Feeds each point at [kmh], letting every utterance finish; the last progress. */
    private fun drive(kmh: Double, points: List<LatLng>): NavProgress? = points.map {
        engine.onPosition(it.lat, it.lon, kmh).also { ShadowLooper.idleMainLooper() }
    }.last()

    @Test
    fun approachCuesNameTheLaneOfFourAndComeAtTheGatesOfTheLegBeforeTheTurn() {
        // At 72 km/h the lead is 360 m: gates at 300 and 150 m, planned on the 1 km leg (the
        // 250 m leg after the turn is too short for a 300 m gate).
        drive(72.0, (0..90 step 2).map { at(it * 10.0, 0.0) })
        val cues = tts.spokenTextList.filter { it.endsWith("(turning left).") }
        assertEquals(
            listOf("300 meters", "100 meters").map { "$it, Turn left onto Jalan B. Get into lane 2 of 4 (turning left)." },
            cues,
        )
        // Within 55 m at this speed: turn now, and the next step is current.
        val p = drive(72.0, listOf(at(950.0, 0.0)))!!
        assertEquals("Turn left onto Jalan B", tts.lastSpokenText)
        assertEquals(2, p.index)
    }

    @Test
    fun aTurnPassedWithoutComingCloseEnoughStillMovesOnOnceItRecedes() {
        // 50 m beside the corner at 40 km/h: closer than 55 m, never within the 40 m turn-now.
        assertEquals(1, drive(40.0, (0..10).map { at(it * 100.0, -50.0) })!!.index)
        // 140 m farther than the closest, it counts as taken.
        val p = drive(40.0, listOf(at(1200.0, -50.0)))!!
        assertEquals(GuidancePhase.TURN_NOW, p.phase)
        assertEquals(2, p.index)
    }

    @Test
    fun theLastLegWarnsOnceSaysJustAheadOnceAndArrivesOnce() {
        drive(30.0, listOf(at(0.0, 0.0), at(1000.0, 0.0)))
        val before = tts.spokenTextList.size
        val p = drive(30.0, (0..25 step 2).map { at(1000.0, it * 10.0) } + List(3) { at(1000.0, 250.0) })!!
        assertEquals(GuidancePhase.ARRIVED, p.phase)
        assertEquals(
            listOf(
                "You will arrive at your destination in 250 meters.",
                "Your destination is just ahead.",
                "You have arrived at your destination ahead.",
            ),
            tts.spokenTextList.drop(before),
        )
    }

    @Test
    fun gatesFitTheLeadAndTheLegAndDistancesRoundBySpeed() {
        // Lead = 18 s at the speed, 180..1500 m; a gate also needs the leg to be 30 m longer.
        assertEquals(listOf(150.0), SpeedAdaptive.gatesFor(30.0, 2000.0))
        assertEquals(listOf(500.0, 300.0, 150.0), SpeedAdaptive.gatesFor(110.0, 2000.0))
        assertEquals(listOf(300.0, 150.0), SpeedAdaptive.gatesFor(110.0, 529.0))
        assertEquals(emptyList<Double>(), SpeedAdaptive.gatesFor(30.0, 179.0))
        // Steps of 25, 50, 100, 200 m by tier, never below one step; 500 m steps from 1 km.
        assertEquals(25.0, SpeedAdaptive.roundDistance(5.0, 10.0), 0.0)
        assertEquals(150.0, SpeedAdaptive.roundDistance(130.0, 30.0), 0.0)
        assertEquals(200.0, SpeedAdaptive.roundDistance(150.0, 60.0), 0.0)
        assertEquals(800.0, SpeedAdaptive.roundDistance(899.0, 100.0), 0.0)
        assertEquals(1000.0, SpeedAdaptive.roundDistance(1240.0, 100.0), 0.0)
        assertEquals("1 kilometer", SpeedAdaptive.speakDistance(990.0, 100.0))
        assertEquals("1.5 kilometers", SpeedAdaptive.speakDistance(1260.0, 30.0))
        assertEquals("0 m", SpeedAdaptive.displayDistance(0.0, 30.0))
        assertEquals("2.5 km", SpeedAdaptive.displayDistance(2400.0, 30.0))
    }

    @Test
    fun theSpeedometerTickMarksTheLimitOnTheRingAsDrawn() {
        // 100 km/h under a 50 limit widens the ring to 110 km/h; the tick stays at 50 on it.
        assertEquals(110, SpeedGauge.ceilingKmh(100, 50))
        assertEquals(50f / 110f, SpeedGauge.limitTickFraction(100, 50)!!, 1e-6f)
        assertEquals(50f / 80f, SpeedGauge.limitTickFraction(30, 50)!!, 1e-6f)
    }
}
