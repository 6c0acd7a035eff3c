package com.prilalio.nav.ui

import android.content.res.ColorStateList
import android.location.Location
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilalio.nav.GpsMonitor
import com.prilalio.nav.MainActivity
import com.prilalio.nav.R
import com.prilalio.nav.databinding.ActivityNavigationBinding
import com.prilalio.nav.domain.arrival.ArrivalServices
import com.prilalio.nav.domain.arrival.ArrivalSpot
import com.prilalio.nav.domain.learning.TelemetryAccumulator
import com.prilalio.nav.domain.location.LocationCoordinator
import com.prilalio.nav.domain.location.LocationFilter
import com.prilalio.nav.domain.location.RouteLocator
import com.prilalio.nav.domain.location.SnappedPoint
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.RoutePlan
import com.prilalio.nav.domain.model.RouteStep
import com.prilalio.nav.ui.guidance.GuidancePhase
import com.prilalio.nav.ui.guidance.LaneAction
import com.prilalio.nav.ui.guidance.LaneGuidance
import com.prilalio.nav.ui.guidance.NavProgress
import com.prilalio.nav.ui.guidance.SpeedAdaptive
import com.prilalio.nav.ui.speedo.SpeedGauge
import java.util.Date
import kotlin.math.ceil
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.geometry.LatLng as MapPoint

/**
 * NAV (activity_navigation): turn-by-turn guidance while driving. Each new fix that the fix
 * filters accept goes to the view model's position feed, which speaks the cues and returns the
 * progress that the banner, the lanes and the bottom bar show; the map follows the car along the
 * route; leaving the route asks for a new plan once; a hard brake asks what happened; a hazard
 * ahead, voice trouble and messages show in cards; near the destination, the services there.
 */
class NavScreen(private val activity: MainActivity) : ScreenView {

    private val b = ActivityNavigationBinding.inflate(activity.layoutInflater)
    private val vm = activity.vm

    override val screens = setOf(Screen.NAV)
    override val root: View get() = b.root

    private val mapLayer = MapLayer(activity, onPlace = vm::openPoiCard, onRoad = vm::selectRoad)
    private var map: MapLibreMap? = null
    private var last: UiState? = null

    // The position feed: the last fix received (what the filters compare with), the last one
    // accepted, its speed, and the progress the view model made of it.
    private var received: Location? = null
    private var fix: Location? = null
    private var kmh = 0.0
    private var progress: NavProgress? = null

    // The camera follows the car's place along the shown plan's line, with an eased bearing.
    private var plan: RoutePlan? = null
    private var along = Double.NaN
    private var alongAtNanos = 0L
    private var bearing = Double.NaN
    private var car: SnappedPoint? = null
    private var placed = false

    // Off the route: the plan a new one was asked for; no second request until another arrives.
    private var offRoute = false
    private var reroutedFrom: RoutePlan? = null

    // Hard brakes are counted by the trip telemetry's own rule, over the accepted fixes.
    private val brakes = TelemetryAccumulator()
    private var brakesSeen = 0
    private var brakeAt: Location? = null

    private var noGps = false
    private var message: String? = null
    private var messageTicks = 0
    private var lanesOf: RouteStep? = null
    private val chips = LinkedHashMap<String, Chip>()
    private var spotsShown: List<ArrivalSpot>? = null

    init {
        b.navMap.onCreate(null)
        b.navMap.getMapAsync { m ->
            map = m
            mapLayer.attach(m)
            m.addOnCameraIdleListener { loadIncidents(m) }
            last?.let { mapLayer.render(m, it) }
            followCamera()
        }
        b.btnNavMute.setOnClickListener { vm.toggleMute() }
        b.navTraffic.setOnClickListener { vm.toggleTrafficOverlay() }
        b.btnNavReport.setOnClickListener { askReport() }
        b.btnNavOverview.setOnClickListener { showOverview() }
        b.navExit.setOnClickListener { vm.endNavigation() }
        b.navRecenter.setOnClickListener { followCamera(resetZoom = true) }
        b.navZoomIn.setOnClickListener { map?.animateCamera(CameraUpdateFactory.zoomIn()) }
        b.navZoomOut.setOnClickListener { map?.animateCamera(CameraUpdateFactory.zoomOut()) }
        b.brakeAccident.setOnClickListener { brakeReport("accident") }
        b.brakeHazard.setOnClickListener { brakeReport("hazard") }
        b.brakeTraffic.setOnClickListener { brakeReport("congestion") }
        b.brakeFine.setOnClickListener { brakeReport(null) }
        for (cat in ArrivalServices.categories()) {
            val chip = Chip(activity).apply {
                setText(cat.labelRes)
                setChipIconResource(cat.iconRes)
                isCheckable = true
                setOnClickListener { vm.selectArrivalCategory(cat.key) }
            }
            chips[cat.key] = chip
            b.arrivalChipRow.addView(chip)
        }
    }

    // ── The position feed ───────────────────────────────────────────────

    override fun onFix(fix: Location) {
        // Kept on screen after exit until the next screen has a view of its own: no more feed then.
        val s = last?.takeIf { it.screen == Screen.NAV } ?: return
        if (!accept(fix)) return
        this.fix = fix
        kmh = if (fix.hasSpeed()) fix.speed * 3.6 else 0.0
        vm.onNavPosition(fix.latitude, fix.longitude, kmh)?.let { progress = it }
        b.navSpeedometer.update(SpeedGauge.displayKmh(if (fix.hasSpeed()) fix.speed else 0f), speedLimit(s))
        follow(s, fix)
        brakes.addFix(fix.latitude, fix.longitude, kmh, fix.elapsedRealtimeNanos / 1_000_000)
        if (brakes.harshBrake > brakesSeen) {
            brakesSeen = brakes.harshBrake
            showBrakePrompt(fix)
        }
        val dest = s.destination
        if (dest != null && progress?.phase?.let(ArrivalServices::shouldLoad) == true) {
            vm.loadArrivalServices(LatLng(dest.lat, dest.lon), s.arrivalCategory)
        }
        // The calls above may have brought a newer state.
        val now = last ?: s
        renderBanner(now)
        renderHazard(now)
        renderArrival(now)
        renderAlert()
    }

    /** False for a fix already handled and for one that the fix filters refuse. */
    private fun accept(f: Location): Boolean {
        val p = received
        if (p != null && p.time == f.time && p.elapsedRealtimeNanos == f.elapsedRealtimeNanos) return false
        received = f
        if (p == null) return true
        val refused = LocationFilter.rejectOutlier(
            p.latitude, p.longitude, p.elapsedRealtimeNanos / 1_000_000,
            f.latitude, f.longitude, f.elapsedRealtimeNanos / 1_000_000,
        ) || LocationFilter.rejectInferiorJump(
            p.latitude, p.longitude, p.accuracy.takeIf { p.hasAccuracy() },
            f.latitude, f.longitude, f.accuracy.takeIf { f.hasAccuracy() },
        )
        return !refused
    }

    /** Matches the fix to the route, asks for a new plan when it is off it, and moves the camera. */
    private fun follow(s: UiState, f: Location) {
        val coords = s.selectedRouteData?.coordinates ?: return
        val prev = along.takeUnless { it.isNaN() }
        val matched = RouteLocator.mapMatch(f.latitude, f.longitude, coords, prev) ?: return
        offRoute = matched.crossTrackM > OFF_ROUTE_M
        if (offRoute && reroutedFrom !== s.routePlan) {
            reroutedFrom = s.routePlan
            vm.rerouteFrom(f.latitude, f.longitude)
        }
        val dt = if (alongAtNanos == 0L) 0.0 else (f.elapsedRealtimeNanos - alongAtNanos) / 1e9
        val decision = LocationCoordinator.decide(
            LocationFilter.forwardProgress(matched.alongMeters, prev), along,
            if (f.hasSpeed()) f.speed.toDouble() else 0.0, dt, RouteLocator.totalLength(coords),
        )
        along = decision.targetAlong
        alongAtNanos = f.elapsedRealtimeNanos
        val at = RouteLocator.pointAtDistance(coords, along) ?: return
        bearing = if (bearing.isNaN()) at.bearingDeg
        else RouteLocator.lerpAngle(bearing, at.bearingDeg, SpeedAdaptive.bearingEase(kmh))
        car = at
        followCamera()
    }

    /** Centres the camera on the car, heading up; the first time (and on recentre) at the follow zoom. */
    private fun followCamera(resetZoom: Boolean = false) {
        val m = map ?: return
        val at = car ?: return
        val pos = CameraPosition.Builder(m.cameraPosition).target(MapPoint(at.lat, at.lon)).bearing(bearing)
        if (resetZoom || !placed) pos.zoom(FOLLOW_ZOOM)
        placed = true
        m.moveCamera(CameraUpdateFactory.newCameraPosition(pos.build()))
    }

    private fun loadIncidents(m: MapLibreMap) {
        val bb = m.projection.visibleRegion.latLngBounds
        vm.loadIncidents(bb.lonWest, bb.latSouth, bb.lonEast, bb.latNorth)
    }

    /** The limit of the road driven now: the leg that leads to the next maneuver. */
    private fun speedLimit(s: UiState): Int? {
        val index = progress?.index ?: return null
        return s.selectedRouteData?.steps?.getOrNull(index - 1)?.speedLimitKmh
    }

    // ── Cards and buttons ───────────────────────────────────────────────

    private fun showBrakePrompt(at: Location) {
        brakeAt = at
        b.cardBrakePrompt.visible(true)
        b.navSpeedometer.setBraking(true)
    }

    /** Reports what the driver says made them brake ([type]; null: nothing), and closes the prompt. */
    private fun brakeReport(type: String?) {
        val at = brakeAt ?: return
        if (type != null) vm.report(type, at.latitude, at.longitude, activity.deviceHash)
        b.cardBrakePrompt.visible(false)
        b.navSpeedometer.setBraking(false)
    }

    private fun askReport() {
        val at = fix ?: return activity.note(R.string.nav_no_gps)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.drive_report)
            .setItems(REPORTS.map { activity.getString(it.second) }.toTypedArray()) { _, i ->
                vm.report(REPORTS[i].first, at.latitude, at.longitude, activity.deviceHash)
            }
            .show()
    }

    /** The steps still to go, the current one checked, with step guidance's three buttons. */
    private fun showOverview() {
        val s = vm.state.value
        val from = s.guidanceIndex.coerceAtLeast(0)
        val items = s.selectedRouteData?.steps.orEmpty().drop(from).map { step ->
            if (step.distanceM > 0) "${step.text} · ${SpeedAdaptive.displayDistance(step.distanceM, kmh)}" else step.text
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.overview_title)
            .setSingleChoiceItems(items.toTypedArray(), if (s.guidanceIndex >= 0) 0 else -1, null)
            .setPositiveButton(R.string.btn_start_guidance) { _, _ -> vm.startGuidance() }
            .setNeutralButton(R.string.btn_next_step) { _, _ -> vm.advanceGuidance() }
            .setNegativeButton(R.string.btn_stop) { _, _ -> vm.stopGuidance() }
            .show()
    }

    // ── Ticks and lifecycle ─────────────────────────────────────────────

    override fun onTick() {
        noGps = !GpsMonitor.hasUsableFix(activity)
        if (messageTicks > 0) messageTicks--
        renderAlert()
    }

    override fun onStart() = b.navMap.onStart()
    override fun onResume() = b.navMap.onResume()
    override fun onPause() = b.navMap.onPause()
    override fun onStop() = b.navMap.onStop()
    override fun onDestroy() = b.navMap.onDestroy()

    // ── Rendering ───────────────────────────────────────────────────────

    override fun render(s: UiState) {
        val prev = last
        last = s
        if (s.routePlan !== plan) {
            // A new plan (a reroute): matching starts afresh on its line.
            plan = s.routePlan
            along = Double.NaN
            offRoute = false
        }
        s.message?.let {
            message = it
            messageTicks = MESSAGE_TICKS
        }
        map?.let { mapLayer.render(it, s) }
        toggle(b.btnNavMute, s.voiceMuted)
        toggle(b.navTraffic, s.trafficOverlay)
        renderBanner(s)
        renderHazard(s)
        renderArrival(s)
        renderAlert()
        // Incidents load on camera idle; when the overlay is turned on, they load for the view now.
        if (s.trafficOverlay && prev?.trafficOverlay == false) map?.let { loadIncidents(it) }
    }

    private fun renderBanner(s: UiState) {
        val steps = s.selectedRouteData?.steps.orEmpty()
        val p = progress
        val index = p?.index ?: s.guidanceIndex.coerceAtLeast(0)
        val step = p?.step ?: steps.getOrNull(index) ?: return
        b.maneuverText.text = step.text
        b.maneuverDist.text = p?.let { SpeedAdaptive.displayDistance(it.distanceToTurn, kmh) }.orEmpty()
        b.maneuverIcon.setImageResource(iconFor(step))
        b.exitBadge.show(step.exitNumber?.toString())
        b.shieldChip.show(step.shield)
        b.trafficLight.visible(step.control == "traffic_light")
        b.speedLimitBadge.show(speedLimit(s)?.toString())
        if (step !== lanesOf) renderLanes(step)

        val next = steps.getOrNull(index + 1)
        b.navNextIcon.visible(next != null)
        b.navNextText.visible(next != null)
        if (next != null) {
            b.navNextIcon.setImageResource(iconFor(next))
            b.navNextText.text = activity.getString(R.string.nav_next, next.text)
        }

        if (p == null) return
        val arrived = p.phase == GuidancePhase.ARRIVED
        b.navRemaining.visible(!arrived)
        b.navRemaining.text = activity.getString(R.string.nav_remaining, SpeedAdaptive.displayDistance(p.remainingMeters, kmh))
        b.navEta.text = if (arrived) activity.getString(R.string.nav_eta_arrived) else {
            val at = Date(System.currentTimeMillis() + (p.remainingSeconds * 1000).toLong())
            activity.getString(R.string.nav_eta_format, ceil(p.remainingSeconds / 60.0).toInt(), DateFormat.getTimeFormat(activity).format(at))
        }
    }

    /** A cell per lane, left to right, showing what it allows; the lane to take is marked. */
    private fun renderLanes(step: RouteStep) {
        lanesOf = step
        val cells = LaneGuidance.decode(step.lanes)
        b.laneBar.removeAllViews()
        b.laneBarScroll.visible(cells.isNotEmpty())
        val density = activity.resources.displayMetrics.density
        val pad = (6 * density).toInt()
        for (cell in cells) {
            val v = ImageView(activity).apply {
                setBackgroundResource(if (cell.active) R.drawable.bg_lane_active else R.drawable.bg_lane_idle)
                setImageResource(laneIcon(cell.actions.first()))
                setPadding(pad, pad, pad, pad)
            }
            b.laneBar.addView(v, LinearLayout.LayoutParams((36 * density).toInt(), (36 * density).toInt()).apply { marginEnd = pad / 2 })
        }
    }

    /** The first route hazard ahead within the first approach gate at the present speed. */
    private fun renderHazard(s: UiState) {
        val gate = SpeedAdaptive.gatesFor(kmh, Double.POSITIVE_INFINITY).first()
        val hazard = if (along.isNaN()) null
        else s.selectedRouteData?.hazards?.firstOrNull { it.distanceM - along in 0.0..gate }
        b.cardSpeedBump.visible(hazard != null)
        if (hazard == null) return
        val ahead = hazard.distanceM - along
        val label = hazard.label ?: hazard.type
        b.speedBumpText.text = if (ahead <= SpeedAdaptive.turnAtM(kmh)) activity.getString(R.string.nav_speed_bump_now, label)
        else activity.getString(R.string.nav_speed_bump_ahead, label, SpeedAdaptive.displayDistance(ahead, kmh))
    }

    private fun renderArrival(s: UiState) {
        val show = progress?.phase?.let(ArrivalServices::shouldLoad) == true
        b.cardArrival.visible(show)
        if (!show) return
        b.arrivalTitle.text = activity.getString(R.string.arrival_title_fmt, s.destination?.name.orEmpty())
        chips.forEach { (key, chip) -> chip.isChecked = key == s.arrivalCategory }
        b.arrivalEmpty.visible(s.arrivalLoaded && s.arrivalEmpty)
        b.arrivalListScroll.visible(s.arrivalSpots.isNotEmpty())
        if (s.arrivalSpots == spotsShown) return
        spotsShown = s.arrivalSpots
        b.arrivalRow.removeAllViews()
        val pad = (8 * activity.resources.displayMetrics.density).toInt()
        for (spot in s.arrivalSpots) {
            b.arrivalRow.addView(TextView(activity).apply {
                text = "${spot.poi.name}\n${ArrivalServices.formatWalk(spot.distanceM)}"
                setPadding(pad, pad, pad, pad)
            })
        }
    }

    /** Voice trouble first, then being off the route, no GPS, and the view model's last message for a few seconds. */
    private fun renderAlert() {
        val s = last ?: return
        val text = when {
            s.voiceUnavailable -> activity.getString(R.string.nav_voice_unavailable)
            offRoute && reroutedFrom === s.routePlan -> activity.getString(R.string.nav_off_route)
            noGps -> activity.getString(R.string.nav_no_gps)
            messageTicks > 0 -> message
            else -> null
        }
        b.cardNavAlert.visible(text != null)
        b.navAlertText.text = text.orEmpty()
    }

    // ── Small helpers ───────────────────────────────────────────────────

    /** An on/off button: the theme's primary colour when on, a dark grey when off. */
    private fun toggle(button: MaterialButton, on: Boolean) {
        button.backgroundTintList = ColorStateList.valueOf(
            if (on) MaterialColors.getColor(button, androidx.appcompat.R.attr.colorPrimary)
            else ContextCompat.getColor(activity, R.color.dark_surface_variant),
        )
    }

    @DrawableRes
    private fun iconFor(step: RouteStep): Int = when (step.maneuver) {
        "depart" -> R.drawable.ic_nav_depart
        "arrive" -> R.drawable.ic_nav_arrive
        "roundabout", "exit_roundabout", "rotary" -> R.drawable.ic_nav_roundabout
        "merge" -> R.drawable.ic_nav_merge
        "fork" -> R.drawable.ic_nav_fork
        "on_ramp", "off_ramp" -> R.drawable.ic_nav_ramp
        else -> when (step.modifier) {
            "left" -> R.drawable.ic_nav_turn_left
            "right" -> R.drawable.ic_nav_turn_right
            "slight left" -> R.drawable.ic_nav_slight_left
            "slight right" -> R.drawable.ic_nav_slight_right
            "sharp left" -> R.drawable.ic_nav_sharp_left
            "sharp right" -> R.drawable.ic_nav_sharp_right
            "uturn" -> R.drawable.ic_nav_uturn
            else -> R.drawable.ic_nav_continue
        }
    }

    @DrawableRes
    private fun laneIcon(action: LaneAction): Int = when (action) {
        LaneAction.SHARP_LEFT -> R.drawable.ic_nav_sharp_left
        LaneAction.LEFT -> R.drawable.ic_nav_turn_left
        LaneAction.SLIGHT_LEFT -> R.drawable.ic_nav_slight_left
        LaneAction.SLIGHT_RIGHT -> R.drawable.ic_nav_slight_right
        LaneAction.RIGHT -> R.drawable.ic_nav_turn_right
        LaneAction.SHARP_RIGHT -> R.drawable.ic_nav_sharp_right
        LaneAction.REVERSE -> R.drawable.ic_nav_uturn
        LaneAction.MERGE_LEFT, LaneAction.MERGE_RIGHT -> R.drawable.ic_nav_merge
        LaneAction.THROUGH, LaneAction.NONE -> R.drawable.ic_nav_continue
    }

    private companion object {
        /** Past this distance from the route's line the car is off the route, in metres. */
        const val OFF_ROUTE_M = 50.0
        const val FOLLOW_ZOOM = 16.0
        /** How many ticks a message stays in the alert card. */
        const val MESSAGE_TICKS = 5
        val REPORTS = listOf(
            "accident" to R.string.report_accident,
            "closure" to R.string.report_closure,
            "hazard" to R.string.report_hazard,
            "congestion" to R.string.report_congestion,
        )
    }
}
