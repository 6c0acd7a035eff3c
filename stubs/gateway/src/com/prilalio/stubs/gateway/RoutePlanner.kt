// Stand-in replacement for the app's gateway server, for tests and local runs: a toy route planner.
// Routes are not road-network paths: each goes origin → a via point → destination (an L shape along
// the lon and lat axes, or a detour through a point beside the straight line), with the sample roads
// lending names, speeds, lanes, shields and tolls to the legs that run along them.
package com.prilalio.stubs.gateway

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns two points into up to four candidate corner lists (cleaned of near-duplicate and
 * straight-on corners, with repeated lists dropped), keeps as many as the clamped alternates
 * allow, and builds each into a route. Building splits every leg into up to five equal parts,
 * matches a sample road to it, takes the speed from the mode or road (scaled by congestion for
 * cars when avoiding traffic), and then emits merged geometry, turn steps with lanes and signals,
 * toll totals and nearby hazards. When traffic is avoided, plan sorts the routes by total
 * duration, and the eta always comes from the first route.
 */
class RoutePlanner(private val data: GatewayData, private val traffic: TrafficModel) {

    data class LatLon(val lat: Double, val lon: Double)

    private class Leg(val points: List<DoubleArray>, val length: Double, val road: Road?, val speedKph: Double) {
        val durationS: Double get() = if (speedKph <= 0.0) 0.0 else length / (speedKph / 3.6)
        fun bearingOut(): Double = Geo.bearing(points[0][1], points[0][0], points[1][1], points[1][0])
        fun bearingIn(): Double {
            val a = points[points.size - 2]; val b = points.last()
            return Geo.bearing(a[1], a[0], b[1], b[0])
        }
    }

    private class Built(val json: JSONObject, val durationS: Double)

    /** The reply of POST /route. [mode] is "car", "cycle" or "walk"; [alternates] is clamped to 0..3. */
    fun plan(from: LatLon, to: LatLon, mode: String, avoidTraffic: Boolean, alternates: Int): JSONObject {
        val candidates = candidates(from, to).take(1 + alternates.coerceIn(0, MAX_ALTERNATES))
        val built = candidates.map { build(it, mode, avoidTraffic) }
        // With traffic considered the quickest route leads; otherwise the main L route does.
        val ordered = if (avoidTraffic) built.sortedBy { it.durationS } else built
        val routes = JSONArray()
        ordered.forEach { routes.put(it.json) }
        val first = ordered.first()
        return JSONObject()
            .put("routes", routes)
            .put(
                "eta",
                JSONObject()
                    .put("minutes", first.durationS / 60.0)
                    .put("confidence", if (avoidTraffic) "live" else "typical"),
            )
    }

    /** Corner lists: lon-first L, lat-first L, then detours left and right of the straight line. */
    private fun candidates(from: LatLon, to: LatLon): List<List<LatLon>> {
        val out = ArrayList<List<LatLon>>()
        fun add(raw: List<LatLon>) {
            val c = clean(raw)
            if (out.none { same(it, c) }) out += c
        }
        add(listOf(from, LatLon(from.lat, to.lon), to))
        add(listOf(from, LatLon(to.lat, from.lon), to))
        val d = Geo.haversine(from.lat, from.lon, to.lat, to.lon)
        if (d >= 1.0) {
            val b = Geo.bearing(from.lat, from.lon, to.lat, to.lon)
            val mid = LatLon((from.lat + to.lat) / 2, (from.lon + to.lon) / 2)
            val off = max(0.25 * d, 300.0)
            add(listOf(from, offset(mid, b - 90.0, off), to))
            add(listOf(from, offset(mid, b + 90.0, off), to))
        }
        return out
    }

    /** Drops repeated corners and corners where the path goes straight on; keeps both ends. */
    private fun clean(c: List<LatLon>): List<LatLon> {
        val pts = ArrayList<LatLon>()
        for (p in c) if (pts.isEmpty() || Geo.haversine(pts.last().lat, pts.last().lon, p.lat, p.lon) >= 1.0) pts += p
        var i = 1
        while (i < pts.size - 1) {
            val a = pts[i - 1]; val b = pts[i]; val n = pts[i + 1]
            val turn = Geo.angleBetween(Geo.bearing(a.lat, a.lon, b.lat, b.lon), Geo.bearing(b.lat, b.lon, n.lat, n.lon))
            if (turn < 1.0) pts.removeAt(i) else i++
        }
        if (pts.size == 1) pts += c.last()
        return pts
    }

    private fun same(a: List<LatLon>, b: List<LatLon>): Boolean =
        a.size == b.size && a.indices.all { Geo.haversine(a[it].lat, a[it].lon, b[it].lat, b[it].lon) < 1.0 }

    private fun offset(p: LatLon, bearingDeg: Double, dist: Double): LatLon {
        val br = Math.toRadians(bearingDeg)
        val dLat = Math.toDegrees(dist * cos(br) / Geo.EARTH_R)
        val dLon = Math.toDegrees(dist * sin(br) / (Geo.EARTH_R * cos(Math.toRadians(p.lat))))
        return LatLon(p.lat + dLat, p.lon + dLon)
    }

    private fun build(corners: List<LatLon>, mode: String, avoidTraffic: Boolean): Built {
        val car = mode == "car"
        val legs = corners.zipWithNext().map { (a, b) ->
            val len = Geo.haversine(a.lat, a.lon, b.lat, b.lon)
            val k = ceil(len / 300.0).toInt().coerceIn(1, 5)
            val pts = (0..k).map { i ->
                val t = i.toDouble() / k
                doubleArrayOf(a.lon + (b.lon - a.lon) * t, a.lat + (b.lat - a.lat) * t)
            }
            val road = matchRoad(a, b)
            var speed = when (mode) {
                "walk" -> WALK_KPH
                "cycle" -> CYCLE_KPH
                else -> road?.freeflowKph ?: CAR_DEFAULT_KPH
            }
            if (car && avoidTraffic) speed *= Congestion.factor(traffic.flowAlong(pts).level)
            Leg(pts, Geo.length(pts), road, speed)
        }

        val geometry = ArrayList<DoubleArray>()
        legs.forEach { leg -> leg.points.forEach { p -> if (geometry.isEmpty() || !p.contentEquals(geometry.last())) geometry += p } }
        if (geometry.size == 1) geometry += geometry[0].copyOf()

        val steps = JSONArray()
        var distSum = 0.0
        var durSum = 0.0
        legs.forEachIndexed { i, leg ->
            val dist = Geo.round(leg.length, 1)
            val dur = Geo.round(leg.durationS, 1)
            distSum += dist; durSum += dur
            val onto = leg.road?.name
            val step = JSONObject()
            if (i == 0) {
                val dir = Geo.compass(leg.bearingOut())
                step.put("text", "Head $dir" + (onto?.let { " on $it" } ?: "")).put("maneuver", "depart")
            } else {
                val prev = legs[i - 1]
                val modifier = modifier(Geo.turnAngle(prev.bearingIn(), leg.bearingOut()))
                step.put("text", turnText(modifier, onto)).put("maneuver", "turn").put("modifier", modifier)
                if (car) {
                    lanes(modifier, prev.road?.lanes ?: 2)?.let { step.put("lanes", it) }
                    val realTurn = modifier in setOf("left", "right", "sharp left", "sharp right", "uturn")
                    if (realTurn && prev.road?.highwayClass != "motorway") step.put("control", "traffic_light")
                }
            }
            step.put("distance_m", dist).put("duration_s", dur).put("point", lonLat(leg.points[0]))
            if (car) leg.road?.maxspeedKmh?.let { step.put("speed_limit_kmh", it) }
            leg.road?.ref?.let { step.put("shield", it) }
            steps.put(step)
        }
        val end = corners.last()
        val arrivedAt = data.places.firstOrNull { Geo.haversine(end.lat, end.lon, it.lat, it.lon) <= 40.0 }
        steps.put(
            JSONObject()
                .put("text", "You have arrived" + (arrivedAt?.let { " at ${it.name}" } ?: ""))
                .put("distance_m", 0.0).put("duration_s", 0.0).put("maneuver", "arrive")
                .put("point", JSONArray().put(Geo.round(end.lon, 6)).put(Geo.round(end.lat, 6))),
        )

        val tollLegs = if (car) legs.filter { it.road?.toll == true } else emptyList()
        val coords = JSONArray()
        geometry.forEach { coords.put(lonLat(it)) }
        val totalDur = Geo.round(durSum, 1)
        val json = JSONObject()
            .put("distance_m", Geo.round(distSum, 1))
            .put("duration_s", totalDur)
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
            .put("steps", steps)
            .put("traffic_aware", avoidTraffic)
            .put("has_toll", tollLegs.isNotEmpty())
            .put(
                "toll_estimate_rm",
                if (tollLegs.isEmpty()) JSONObject.NULL
                else Geo.round(tollLegs.sumOf { TOLL_BASE_RM + TOLL_PER_KM_RM * it.length / 1000.0 }, 2),
            )
            .put("hazards", hazards(geometry))
        return Built(json, totalDur)
    }

    /**
     * The sample road a leg runs along: at least 60% of points sampled every ≤100 m lie within
     * 150 m of it, and its local direction matches the leg (either way unless it is one-way).
     */
    private fun matchRoad(a: LatLon, b: LatLon): Road? {
        val len = Geo.haversine(a.lat, a.lon, b.lat, b.lon)
        if (len < 30.0) return null
        val n = max(2, ceil(len / 100.0).toInt())
        val samples = (0..n).map { i ->
            val t = i.toDouble() / n
            LatLon(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
        }
        val legBearing = Geo.bearing(a.lat, a.lon, b.lat, b.lon)
        val mid = samples[samples.size / 2]
        var best: Road? = null
        var bestClose = 0
        var bestMean = Double.MAX_VALUE
        for (road in data.roads) {
            val d = samples.map { Geo.toPolyline(it.lat, it.lon, road.coords) }
            val close = d.count { it <= 150.0 }
            if (close < 0.6 * samples.size) continue
            val seg = (0 until road.coords.size - 1).minBy { i ->
                val p = road.coords[i]; val q = road.coords[i + 1]
                Geo.toSegment(mid.lat, mid.lon, p[1], p[0], q[1], q[0]).first
            }
            val p = road.coords[seg]; val q = road.coords[seg + 1]
            val diff = Geo.angleBetween(legBearing, Geo.bearing(p[1], p[0], q[1], q[0]))
            val aligned = if (road.oneWay) diff <= 45.0 else diff <= 45.0 || diff >= 135.0
            if (!aligned) continue
            val mean = d.average()
            if (close > bestClose || close == bestClose && mean < bestMean) {
                best = road; bestClose = close; bestMean = mean
            }
        }
        return best
    }

    /** Modifier from the signed turn angle (positive = right). */
    private fun modifier(delta: Double): String {
        val side = if (delta > 0) "right" else "left"
        val a = abs(delta)
        return when {
            a < 10.0 -> "straight"
            a < 45.0 -> "slight $side"
            a < 135.0 -> side
            a < 170.0 -> "sharp $side"
            else -> "uturn"
        }
    }

    private fun turnText(modifier: String, onto: String?): String {
        val tail = onto?.let { " onto $it" } ?: ""
        return when {
            modifier == "straight" -> "Continue straight$tail"
            modifier == "uturn" -> "Make a U-turn$tail"
            modifier.startsWith("slight ") -> "Bear ${modifier.removePrefix("slight ")}$tail"
            else -> "Turn $modifier$tail"
        }
    }

    /**
     * Lanes before a turn, lane 0 leftmost (traffic keeps left). Directions use the app's
     * LaneGuidance bits (0x002 through, 0x004 sharp left, 0x008 left, 0x010 slight left,
     * 0x020 slight right, 0x040 right, 0x080 sharp right, 0x100 U-turn); valid is 1 on lanes that
     * allow the maneuver and active is 1 on the one lane to take (the outermost such lane).
     */
    private fun lanes(modifier: String, count: Int): JSONArray? {
        val n = count.coerceIn(1, 6)
        if (n < 2) return null
        val bit = when (modifier) {
            "straight" -> THROUGH
            "slight left" -> 0x010; "left" -> 0x008; "sharp left" -> 0x004
            "slight right" -> 0x020; "right" -> 0x040; "sharp right" -> 0x080
            else -> 0x100
        }
        val leftTurn = bit in setOf(0x004, 0x008, 0x010)
        val dirs = IntArray(n) { THROUGH }
        if (bit != THROUGH) {
            if (leftTurn) {
                dirs[0] = if (n == 2) bit or THROUGH else bit
                if (n >= 4) dirs[1] = bit or THROUGH
                dirs[n - 1] = dirs[n - 1] or 0x040
            } else {
                dirs[n - 1] = if (n == 2) bit or THROUGH else bit
                if (n >= 4) dirs[n - 2] = bit or THROUGH
                dirs[0] = dirs[0] or 0x008
            }
        }
        val activeIdx = when {
            bit == THROUGH -> -1
            leftTurn -> 0
            else -> n - 1
        }
        val out = JSONArray()
        for (i in 0 until n) {
            val valid = dirs[i] and bit != 0
            val active = if (bit == THROUGH) valid else i == activeIdx
            out.put(JSONObject().put("directions", dirs[i]).put("valid", if (valid) 1 else 0).put("active", if (active) 1 else 0))
        }
        return out
    }

    /** Active reports within [HAZARD_REACH_M] of the route, nearest along the route first. */
    private fun hazards(geometry: List<DoubleArray>): JSONArray {
        val found = traffic.flowAlong(geometry, HAZARD_REACH_M).reports.map { r ->
            var acc = 0.0
            var best = Double.MAX_VALUE
            var along = 0.0
            for (i in 0 until geometry.size - 1) {
                val a = geometry[i]; val b = geometry[i + 1]
                val seg = Geo.haversine(a[1], a[0], b[1], b[0])
                val (d, t) = Geo.toSegment(r.lat, r.lon, a[1], a[0], b[1], b[0])
                if (d < best) { best = d; along = acc + t * seg }
                acc += seg
            }
            val label = r.type.replace('_', ' ').replaceFirstChar { it.uppercase() } + " reported"
            along to JSONObject()
                .put("type", r.type).put("lat", r.lat).put("lon", r.lon)
                .put("distance_m", Geo.round(along, 1)).put("label", label)
        }
        val out = JSONArray()
        found.sortedBy { it.first }.forEach { out.put(it.second) }
        return out
    }

    private fun lonLat(p: DoubleArray): JSONArray = JSONArray().put(Geo.round(p[0], 6)).put(Geo.round(p[1], 6))

    companion object {
        const val MAX_ALTERNATES = 3
        const val CAR_DEFAULT_KPH = 40.0
        const val CYCLE_KPH = 15.0
        const val WALK_KPH = 5.0
        const val HAZARD_REACH_M = 100.0
        const val TOLL_BASE_RM = 0.5
        const val TOLL_PER_KM_RM = 0.12
        private const val THROUGH = 0x002
    }
}
