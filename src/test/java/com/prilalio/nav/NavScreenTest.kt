/*
 * Drives the navigation screen under Robolectric by posting GPS fixes to the Host stub and
 * advancing the main looper one second per fix. navigate() plans a route with the view model and
 * waits for navMap, and drive() then posts fixes at fixed steps along the route's coordinates
 * using on(). Tests read the spoken text from the shadowed TextToSpeech engine and check the
 * views, s, the learning repository and the gateway's reports. Reports created along the way are
 * rejected at the end so that none stays active.
 */
package com.prilalio.nav

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.prilalio.nav.domain.learning.PreferenceLogic
import com.prilalio.nav.domain.location.RouteLocator
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.Route
import com.prilalio.nav.ui.Screen
import com.prilalio.nav.ui.Tab
import com.prilalio.stubs.host.Host
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Drives through the navigation screen as a driver would: fixes along the gateway replacement's
 * route, one a second, the voice heard through the TTS engine, the screen read and tapped.
 */
@RunWith(RobolectricTestRunner::class)
class NavScreenTest : AppScreenTest() {
    companion object {
        /** On Jalan Ampang, 720 m west of the right turn to the Suria KLCC car park. */
        val AMPANG = LatLng(3.1595, 101.7060)
        /**
         * Has the same latitude as AMPANG and lies further east, so a route starting here reaches
         * the car park soon after it begins.
         */
        val CORNER = LatLng(3.1595, 101.7125)
        val SURIA = Poi("kl-017", "Suria KLCC Car Park", "", "parking", 3.157, 101.7125)
        /** A street with nothing else on it, far from the others, for reports. */
        val QUIET = LatLng(3.1300, 101.6950)
        /**
         * Sits 0.006 degrees of latitude south of QUIET, about 670 m, which leaves room to place a
         * hazard between the two.
         */
        val QUIET_END = Poi("quiet-end", "Quiet end", "", null, 3.1240, 101.6950)
    }

    /**
     * Reads the most recently created TextToSpeech instance on each access, so it follows
     * whichever engine the activity made last.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Before fun start() {
        Host.gpsFix(AMPANG.lat, AMPANG.lon)
        launch()
        // Host.ttsReady is called after launch, so the activity has already created its engine.
        Host.ttsReady()
        await { s.capabilities.traffic }
    }

    /** Plans from [from] (where the car stands) to [to]: the routes screen's state. */
    private fun plan(from: LatLng, to: Poi) {
        fix(from)
        val before = s.routePlan
        a.vm.setOrigin(Poi("here", "Here", "", null, from.lat, from.lon))
        a.vm.setDestinationFromMapPoi(to)
        a.vm.route()
        // Comparing by identity against the previous plan makes the wait hold until a newly
        // produced plan arrives.
        await { s.routePlan != null && s.routePlan !== before }
    }

    /** Plans, taps Go, and waits for the navigation screen; the route being driven. */
    private fun navigate(from: LatLng, to: Poi): Route {
        plan(from, to)
        a.vm.beginNavigation()
        await { a.findViewById<View>(R.id.navMap) != null }
        // Returns the selected route of the plan that navigation began on.
        return s.selectedRouteData!!
    }

    /**
     * A fix at [p] moving at [speed] m/s, then the one-second tick that feeds it; [pace] ms of real
     * time pass first (the trip's telemetry times fixes by the wall clock).
     */
    private fun fix(p: LatLng, speed: Float = 0f, pace: Long = 0) {
        // Real sleeping is needed because the trip's telemetry times fixes by the wall clock,
        // which the looper's one-second step does not move.
        Thread.sleep(pace)
        Host.gpsFix(p.lat, p.lon, speed = speed)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * Gives the point m metres along the route's coordinates; the !! throws if pointAtDistance
     * returns null.
     */
    private fun on(r: Route, m: Double) = RouteLocator.pointAtDistance(r.coordinates, m)!!.let { LatLng(it.lat, it.lon) }

    /** Fixes every [step] metres along [r] from [from] to [to] metres, at [speed] m/s. */
    private fun drive(r: Route, from: Double, to: Double, step: Double = 10.0, speed: Float = 10f, pace: Long = 0) {
        var m = from
        // The 1e-6 slack keeps rounding in m from dropping the last point; for example 0 to 300 by
        // 20 posts 16 fixes, from 0 through 300.
        while (m <= to + 1e-6) { fix(on(r, m), speed, pace); m += step }
    }

    private fun said() = tts.spokenTextList
    private val learning get() = (a.application as PrilalioApp).container.learningRepository

    @Test
    fun approachCueAtTheGateThenTurnNowMovesTheBannerOn() {
        val r = navigate(AMPANG, SURIA)
        val turn = r.steps[0].distanceM
        // Default step 10 m at 10 m/s, stopping 60 m before the first turn.
        drive(r, 0.0, turn - 60)
        assertEquals(
            "150 meters, Turn right. Get into the right lane (turning right). Traffic signals ahead.",
            said().single { it.endsWith("ahead.") },
        )
        assertEquals("Turn right", text(R.id.maneuverText))
        // The banner shows the distance to the turn from the last fix, rounded for display.
        assertEquals("50 m", text(R.id.maneuverDist))
        assertEquals(4, v<ViewGroup>(R.id.laneBar).childCount)
        assertTrue(shown(R.id.trafficLight))
        assertEquals("60", text(R.id.speedLimitBadge))
        // 10 m/s times 3.6 gives the 36 km/h read from the speedometer.
        assertEquals("36 km/h", v<View>(R.id.navSpeedometer).contentDescription)
        assertEquals(a.getString(R.string.nav_next, "You have arrived at Suria KLCC Car Park"), text(R.id.navNextText))

        // A fix 30 m before the turn triggers the short cue and moves the banner on to the arrival
        // step, which has no lanes and no signal.
        fix(on(r, turn - 30), 10f)
        assertEquals("Turn right", tts.lastSpokenText)
        assertEquals("You have arrived at Suria KLCC Car Park", text(R.id.maneuverText))
        assertFalse(shown(R.id.laneBarScroll))
        assertFalse(shown(R.id.trafficLight))
    }

    @Test
    fun nearTheDestinationItsSpotsShowByCategoryWithTheWalk() {
        val r = navigate(CORNER, SURIA)
        // Driving the whole route in 20 m steps gives the three arrival phrases as the last three
        // utterances.
        drive(r, 0.0, r.distanceM, step = 20.0)
        assertEquals(
            listOf("You will arrive at your destination in 250 meters.", "Your destination is just ahead.", "You have arrived at your destination ahead."),
            said().takeLast(3),
        )
        assertEquals(a.getString(R.string.nav_eta_arrived), text(R.id.navEta))
        fun spots() = v<ViewGroup>(R.id.arrivalRow).children.map { (it as TextView).text.toString() }.toList()
        await { s.arrivalLoaded && spots().isNotEmpty() }
        assertTrue(shown(R.id.cardArrival))
        assertEquals(a.getString(R.string.arrival_title_fmt, SURIA.name), text(R.id.arrivalTitle))
        // Before any category chip is chosen, the arrival row lists only the destination itself.
        assertEquals(listOf("Suria KLCC Car Park\n< 100 m"), spots())

        tap(v<ViewGroup>(R.id.arrivalChipRow).children.first { (it as TextView).text.toString() == a.getString(R.string.arrival_cat_fuel) })
        await { s.arrivalCategory == "fuel" && s.arrivalLoaded && spots().size == 2 }
        assertEquals(listOf("BHPetrol Jalan Sultan Ismail\n1.1 km", "Shell Jalan Tun Razak\n1.3 km"), spots())
    }

    @Test
    fun leavingTheRouteBringsANewPlanFromThereAndRecordsTheDetour() {
        val r = navigate(AMPANG, SURIA)
        val first = s.routePlan
        drive(r, 0.0, 300.0, step = 20.0)
        // Into a side street, north: 60 m off the route is past the limit.
        val off = on(r, 300.0).let { LatLng(it.lat + 0.00054, it.lon) }
        for (k in 1..3) fix(on(r, 300.0).let { LatLng(it.lat + 0.00018 * k, it.lon) }, 10f)
        await { s.routePlan !== first }
        val detour = s.selectedRouteData!!
        // Route coordinates are stored longitude first, so index 1 holds latitude and index 0
        // holds longitude.
        assertEquals(off.lat, detour.coordinates[0][1], 1e-5)
        assertEquals(off.lon, detour.coordinates[0][0], 1e-5)
        // After a fix at the detour's start, the banner shows the detour's second step.
        assertEquals(detour.steps[1].text, run { fix(off, 0f); text(R.id.maneuverText) })
        val od = PreferenceLogic.odFingerprint(AMPANG.lat, AMPANG.lon, SURIA.lat, SURIA.lon)
        // The detour is recorded as the preferred route for the AMPANG-to-SURIA pair, since the
        // trip was planned from AMPANG.
        await { runBlocking { learning.preferredSignatureFor(od) } == PreferenceLogic.routeSignature(detour) }
    }

    @Test
    fun muteSilencesTheVoiceAndUnmuteBringsItBack() {
        val r = navigate(AMPANG, SURIA)
        tap(R.id.btnNavMute)
        assertTrue(s.voiceMuted)
        val before = said().size
        // While muted the car is driven 40 m past the first turn, and nothing is added to the
        // spoken list.
        drive(r, 0.0, r.steps[0].distanceM + 40, step = 20.0)
        assertEquals("You have arrived at Suria KLCC Car Park", text(R.id.maneuverText))
        assertEquals(before, said().size)
        tap(R.id.btnNavMute)
        // Driving resumes 60 m past the turn once unmuted, so the arrival phrase has to be spoken.
        drive(r, r.steps[0].distanceM + 60, r.distanceM, step = 20.0)
        assertTrue(tts.lastSpokenText.startsWith("You have arrived at your destination"))
    }

    @Test
    fun exitStoresTheTripAndItsTelemetryAndTheSameTripNextOffersTheRouteTaken() {
        plan(AMPANG, SURIA)
        assertEquals(0, s.selectedRoute)
        assertEquals(-1, s.usualRouteIndex)
        // The second route is picked instead of the default first route, so that its later return
        // as the usual choice shows what was learned.
        a.vm.selectRoute(1)
        val taken = s.selectedRouteData!!
        a.vm.beginNavigation()
        await { a.findViewById<View>(R.id.navMap) != null }
        // Eleven fixes, 0 to 200 m, each after 400 ms of real time, so the trip spans measurable
        // wall-clock time.
        drive(taken, 0.0, 200.0, step = 20.0, pace = 400)
        tap(R.id.navExit)
        assertEquals(Screen.ROUTE, s.screen)

        await { runBlocking { learning.tripCount() == 1 && learning.drivingProfile().trips == 1 } }
        a.vm.selectTab(Tab.PROFILE)
        await { s.tripCount == 1 }
        assertEquals(1, s.drivingProfile.trips)
        // 200 m driven is about 0.2 km, and fixes at the default 10 m/s give about 36 km/h on
        // average.
        assertEquals(0.2, s.drivingProfile.totalKm, 0.03)
        assertEquals(36.0, s.drivingProfile.avgSpeedKmh, 1.0)

        val old = s.routePlan
        a.vm.route()
        await { s.routePlan !== old }
        assertEquals(1, s.selectedRoute)
        // The next plan between the same ends selects route 1 and marks it as the usual route.
        assertEquals(1, s.usualRouteIndex)
        assertEquals(PreferenceLogic.routeSignature(taken), PreferenceLogic.routeSignature(s.selectedRouteData!!))
    }

    @Test
    fun aHardBrakeAsksWhatHappenedAndReportsIt() {
        val r = navigate(QUIET, QUIET_END)
        drive(r, 0.0, 45.0, step = 15.0, speed = 15f)
        // Speed drops from 15 m/s (54 km/h) to 3 m/s (10.8 km/h) within one tick, which brings up
        // the brake prompt.
        fix(on(r, 50.0), 3f)
        assertTrue(shown(R.id.cardBrakePrompt))
        tap(R.id.brakeTraffic)
        assertFalse(shown(R.id.cardBrakePrompt))
        val at = on(r, 50.0)
        // A distance under 1 m means the congestion report was placed at the braking fix.
        await { Host.gateway.reports.active().any { it.type == "congestion" && RouteLocator.haversineMeters(it.lat, it.lon, at.lat, at.lon) < 1 } }
        // The view model's thanks shows in the alert card.
        await { shown(R.id.cardNavAlert) }
        assertEquals("Reported congestion — thank you!", text(R.id.navAlertText))
        // Every active congestion report is rejected, so none stays active afterwards.
        Host.gateway.reports.active().filter { it.type == "congestion" }.forEach { Host.gateway.reports.reject(it.id, "test") }
    }

    @Test
    fun aHazardAheadShowsWithinTheFirstGate() {
        // 0.0036 degrees south of QUIET is about 400 m, on the way to QUIET_END; finally rejects
        // the bump even when an assertion fails.
        val bump = Host.gateway.reports.create("speed_bump", QUIET.lat - 0.0036, QUIET.lon, "another-driver")
        try {
            val r = navigate(QUIET, QUIET_END)
            val at = r.hazards.single { it.type == "speed_bump" }.distanceM
            // At 160 m before the bump the card is still hidden; the next fix, at 140 m, is within
            // the first gate and reads 150 m.
            drive(r, 0.0, at - 160, step = 20.0)
            assertFalse(shown(R.id.cardSpeedBump))
            fix(on(r, at - 140), 10f)
            assertEquals("Speed bump reported in 150 m", text(R.id.speedBumpText))
            drive(r, at - 120, at - 20, step = 20.0)
            assertEquals("Speed bump reported here", text(R.id.speedBumpText))
            // Once the car has reached and passed the bump, the card hides again.
            drive(r, at, at + 20, step = 20.0)
            assertFalse(shown(R.id.cardSpeedBump))
        } finally {
            Host.gateway.reports.reject(bump.id, "test")
        }
    }

    @Test
    fun aVoiceThatNeverSpeaksIsReportedInTheAlertCard() {
        // The engine takes utterances but never says it finished one.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        val r = navigate(AMPANG, SURIA)
        drive(r, 0.0, r.steps[0].distanceM - 60, step = 20.0)
        // 25 more one-second ticks at the same spot, with every utterance left unfinished, mark
        // the voice as unavailable.
        repeat(25) { fix(on(r, r.steps[0].distanceM - 60)) }
        assertTrue(s.voiceUnavailable)
        assertEquals(a.getString(R.string.nav_voice_unavailable), text(R.id.navAlertText))
    }

    @Test
    fun mapButtonsTheStepsDialogAndReports() {
        val r = navigate(AMPANG, SURIA)
        drive(r, 0.0, 100.0, step = 20.0)
        var map: MapLibreMap? = null
        v<MapView>(R.id.navMap).getMapAsync { map = it }
        ShadowLooper.idleMainLooper()
        val camera = { map!!.cameraPosition }
        val car = on(r, 100.0)
        assertEquals(car.lat, camera().target!!.latitude, 1e-6)
        assertEquals(car.lon, camera().target!!.longitude, 1e-6)
        // The route runs east along one latitude, so the camera bearing is 90 degrees.
        assertEquals(90.0, camera().bearing, 1.0)
        assertEquals(16.0, camera().zoom, 0.0)
        tap(R.id.navZoomIn)
        assertEquals(17.0, camera().zoom, 0.0)
        tap(R.id.navZoomOut)
        tap(R.id.navZoomOut)
        // Each zoom button moves by exactly 1, and Recenter restores the follow zoom of 16.
        assertEquals(15.0, camera().zoom, 0.0)
        tap(R.id.navRecenter)
        assertEquals(16.0, camera().zoom, 0.0)
        tap(R.id.navTraffic)
        assertTrue(s.trafficOverlay)

        // The steps from the current one, which is checked; Next step, Stop, Start guidance.
        fun steps(button: Int) {
            tap(R.id.btnNavOverview)
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            if (button == DialogInterface.BUTTON_NEUTRAL) {
                assertEquals(listOf("Turn right · 300 m", "You have arrived at Suria KLCC Car Park"), (0 until list.count).map { list.getItemAtPosition(it) })
                assertEquals(0, list.checkedItemPosition)
            }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        steps(DialogInterface.BUTTON_NEUTRAL)
        // Next step moves guidance to index 2 and speaks the arrival instruction.
        assertEquals(2, s.guidanceIndex)
        assertEquals("You have arrived at Suria KLCC Car Park", tts.lastSpokenText)
        steps(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(s.guidanceActive)
        steps(DialogInterface.BUTTON_POSITIVE)
        assertTrue(s.guidanceActive)
        // Start guidance begins again from index 0.
        assertEquals(0, s.guidanceIndex)

        tap(R.id.btnNavReport)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking item 1 of the report list creates a closure at the car's position.
        dialog.listView.performItemClick(null, 1, 1)
        await { Host.gateway.reports.active().any { it.type == "closure" && RouteLocator.haversineMeters(it.lat, it.lon, car.lat, car.lon) < 1 } }
        Host.gateway.reports.active().filter { it.type == "closure" }.forEach { Host.gateway.reports.reject(it.id, "test") }
    }
}
