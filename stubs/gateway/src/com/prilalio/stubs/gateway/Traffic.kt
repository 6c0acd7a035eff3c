// Stand-in replacement for the app's gateway server, for tests and local runs: community traffic
// reports and the congestion the stand-in derives from them for the sample roads.
package com.prilalio.stubs.gateway

import org.json.JSONArray
import org.json.JSONObject

/** One community report. Mutable state is guarded by the owning [ReportStore]. */
class Report(
    val id: Long,
    val type: String,
    val lat: Double,
    val lon: Double,
    val reporter: String,
    var lastActivity: Long,
) {
    val confirmers = LinkedHashSet<String>()
    val rejecters = LinkedHashSet<String>()
    var status = "submitted"

    /** 0.5 at submission, +0.15 per confirming device, -0.2 per rejecting device, kept in 0..1. */
    val confidence: Double
        get() = Geo.round((0.5 + 0.15 * confirmers.size - 0.2 * rejecters.size).coerceIn(0.0, 1.0), 2)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("type", type).put("rtype", type).put("status", status)
        .put("lat", lat).put("lon", lon).put("confidence", confidence)
}

/**
 * Reports by id. A report is active while it is not rejected and its last submission or
 * confirmation is younger than [ttlMillis]. It is rejected when [REJECTS_TO_CLOSE] devices reject
 * it, or when more devices reject it than confirm it (the submitter does not count as a confirm).
 * Each device counts once; a device that switches from confirm to reject (or back) moves its vote.
 */
class ReportStore(private val clock: () -> Long, private val ttlMillis: Long) {
    private val reports = LinkedHashMap<Long, Report>()
    private var nextId = 1L

    @Synchronized
    fun create(type: String, lat: Double, lon: Double, device: String): Report {
        val r = Report(nextId++, type, lat, lon, device, clock())
        reports[r.id] = r
        return r
    }

    @Synchronized
    fun get(id: Long): Report? = reports[id]

    /** Runs [block] on the report under the store's lock; null when the id is unknown. */
    @Synchronized
    fun <T> update(id: Long, block: (Report) -> T): T? = reports[id]?.let(block)

    @Synchronized
    fun confirm(id: Long, device: String): JSONObject? = reports[id]?.let { r ->
        r.rejecters.remove(device)
        r.confirmers.add(device)
        r.status = "confirmed"
        r.lastActivity = clock()
        r.toJson()
    }

    @Synchronized
    fun reject(id: Long, device: String): JSONObject? = reports[id]?.let { r ->
        r.confirmers.remove(device)
        r.rejecters.add(device)
        if (r.rejecters.size >= REJECTS_TO_CLOSE || r.rejecters.size > r.confirmers.size) r.status = "rejected"
        r.toJson()
    }

    @Synchronized
    fun active(): List<Report> {
        val now = clock()
        return reports.values.filter { it.status != "rejected" && now - it.lastActivity < ttlMillis }
    }

    /** Active reports as JSON snapshots taken under the lock. */
    fun activeJson(): List<Pair<Report, JSONObject>> = synchronized(this) { active().map { it to it.toJson() } }

    companion object {
        const val REJECTS_TO_CLOSE = 3
    }
}

/** Congestion levels, their speed factors, and the level a report implies. */
object Congestion {
    val ORDER = listOf("fast", "medium", "slow", "blocked")
    private val FACTOR = mapOf("fast" to 1.0, "medium" to 0.6, "slow" to 0.3, "blocked" to 0.05)

    fun factor(level: String): Double = FACTOR[level] ?: 1.0
    fun rank(level: String): Int = ORDER.indexOf(level).coerceAtLeast(0)
    fun worse(a: String, b: String): String = if (rank(b) > rank(a)) b else a
    fun lighter(level: String): String = ORDER[(rank(level) - 1).coerceAtLeast(0)]

    /**
     * closure → blocked; accident → blocked once its confidence reaches 0.65 (one confirm), else
     * slow; congestion/jam/hazard/flood → slow, or medium once rejections pull confidence under
     * 0.5; roadworks → medium. Other types (police, speed_bump, camera, …) do not slow traffic:
     * they only show up as route hazards.
     */
    fun levelFor(type: String, confidence: Double): String = when (type.lowercase()) {
        "closure", "road_closed", "closed" -> "blocked"
        "accident", "crash" -> if (confidence >= 0.65) "blocked" else "slow"
        "congestion", "jam", "traffic", "hazard", "flood" -> if (confidence >= 0.5) "slow" else "medium"
        "roadworks", "construction" -> "medium"
        else -> "fast"
    }
}

/** Congestion on the sample roads and on route legs, from the active reports. */
class TrafficModel(private val data: GatewayData, private val reports: ReportStore) {

    data class Flow(val level: String, val confidence: Double?, val reports: List<Report>) {
        /** A closure report blocks every lane, not only the incident lane. */
        val closed: Boolean get() = reports.any { Congestion.levelFor(it.type, 0.0) == "blocked" }
    }

    /**
     * The worst level among the active reports within [radiusM] of the polyline ("fast" when none
     * slows traffic), the highest confidence among those that do, and every report in reach.
     */
    fun flowAlong(coords: List<DoubleArray>, radiusM: Double = REPORT_REACH_M): Flow {
        var level = "fast"
        var conf: Double? = null
        val near = ArrayList<Report>()
        for ((r, j) in reports.activeJson()) {
            if (Geo.toPolyline(r.lat, r.lon, coords) > radiusM) continue
            val c = j.getDouble("confidence")
            near += r
            val l = Congestion.levelFor(r.type, c)
            if (l == "fast") continue
            level = Congestion.worse(level, l)
            conf = maxOf(conf ?: 0.0, c)
        }
        return Flow(level, conf, near)
    }

    /** GeoJSON FeatureCollection of the sample roads with any point within [radiusM], nearest first. */
    fun nearby(lat: Double, lon: Double, radiusM: Double): JSONObject {
        val features = JSONArray()
        data.roads
            .map { it to Geo.toPolyline(lat, lon, it.coords) }
            .filter { it.second <= radiusM }
            .sortedBy { it.second }
            .forEach { (road, _) -> features.put(feature(road)) }
        return JSONObject().put("type", "FeatureCollection").put("features", features)
    }

    private fun feature(road: Road): JSONObject {
        val flow = flowAlong(road.coords)
        val coords = JSONArray()
        road.coords.forEach { coords.put(JSONArray().put(it[0]).put(it[1])) }
        val props = JSONObject()
            .put("id", road.id)
            .put("name", road.name)
            .put("highway_class", road.highwayClass)
            .put("congestion", flow.level)
            .put("current_kph", Geo.round(road.freeflowKph * Congestion.factor(flow.level), 1))
            .put("freeflow_kph", road.freeflowKph)
            // With no report near the road the free flow is an assumption, hence the low confidence.
            .put("confidence", flow.confidence ?: 0.5)
            .put("dir_bearing", Geo.round(road.bearing, 1))
            .put("one_way", road.oneWay)
            .put("source", "live")
            .put("lanes", lanes(road, flow))
        return JSONObject()
            .put("type", "Feature")
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
            .put("properties", props)
    }

    /**
     * Lane 0 is the leftmost (traffic keeps left in Malaysia), where stopped vehicles and incidents
     * sit: it gets the road's level and the other lanes one level lighter; a closure blocks them all.
     * When the road is slowed but open, the lightest lane furthest from lane 0 is recommended.
     */
    private fun lanes(road: Road, flow: Flow): JSONArray {
        val n = road.lanes.coerceAtLeast(1)
        val level = flow.level
        val levels = (0 until n).map { i -> if (i == 0 || flow.closed) level else Congestion.lighter(level) }
        val rec = if (level == "fast" || flow.closed) -1
            else levels.indices.minWith(compareBy<Int>({ Congestion.rank(levels[it]) }, { -it }))
        val out = JSONArray()
        for (i in 0 until n) {
            out.put(
                JSONObject().put("i", i).put("congestion", levels[i])
                    .put("current_kph", Geo.round(road.freeflowKph * Congestion.factor(levels[i]), 1))
                    .put("recommended", i == rec),
            )
        }
        return out
    }

    companion object {
        /** A report affects a road or route leg within this distance. */
        const val REPORT_REACH_M = 300.0
    }
}
