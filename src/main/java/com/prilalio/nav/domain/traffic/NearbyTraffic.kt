/*
 * Turns nearby-traffic GeoJSON into RoadStatus values and maps congestion strings to colours,
 * labels, compass wording and a preferred lane. parse sends each feature through parseFeature,
 * which reads fields with defaults and uses optNullableDouble for optional numbers. The strings
 * "fast", "medium", "slow" and "blocked" are shared by both maps, the flow-arrow set and the
 * severity ranking, and any other value falls back to "unknown" or the worst rank.
 */
package com.prilalio.nav.domain.traffic

import com.prilalio.nav.domain.model.LaneStatus
import com.prilalio.nav.domain.model.RoadStatus
import kotlin.comparisons.compareBy
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object NearbyTraffic {
    const val RADIUS_M = 2500

    /**
     * "unknown" must stay in this map and in LABEL, because the fallbacks use getValue, which
     * throws if the key is absent.
     */
    private val COLOR = mapOf(
        "fast" to "#34C759",
        "medium" to "#FFCC00",
        "slow" to "#FF3B30",
        "blocked" to "#9B1C1C",
        "unknown" to "#9AA0A6",
    )
    private val LABEL = mapOf(
        "fast" to "Free flow",
        "medium" to "Moderate",
        "slow" to "Heavy",
        "blocked" to "Gridlock",
        "unknown" to "No data",
    )
    val FLOW_STATES = setOf("slow", "blocked")

    fun colorFor(congestion: String): String = COLOR[congestion] ?: COLOR.getValue("unknown")
    fun labelFor(congestion: String): String = LABEL[congestion] ?: LABEL.getValue("unknown")
    fun showFlowArrow(congestion: String): Boolean = congestion in FLOW_STATES

    fun compassLabel(bearing: Double): String {
        val dirs = listOf(
            "northbound", "northeastbound", "eastbound", "southeastbound",
            "southbound", "southwestbound", "westbound", "northwestbound",
        )
        // Normalises even negative bearings into 0..360, then rounds to the nearest 45° sector,
        // and % 8 folds 360 back to north. Example: -100 → 260 → 5.78 → 6 → westbound, and 350 →
        // 7.78 → 8 → 0 → northbound.
        val idx = (((bearing % 360 + 360) % 360) / 45.0).roundToInt() % 8
        return dirs[idx]
    }

    /**
     * The first lane flagged recommended wins. Otherwise the lane with the lowest severity rank is
     * chosen, and among those the highest currentKph wins, with lanes that have no speed last. The
     * result is null only for an empty list. Example: two medium lanes at 40 and 55 kph pick the
     * 55 one.
     */
    fun recommendedIndex(lanes: List<LaneStatus>): Int? {
        val flagged = lanes.firstOrNull { it.recommended }
        if (flagged != null) return flagged.index
        if (lanes.isEmpty()) return null
        return lanes
            .minWithOrNull(compareBy<LaneStatus>({ severityRank(it.congestion) }, { lane -> lane.currentKph?.let { -it } ?: Double.MAX_VALUE }))
            ?.index
    }

    /**
     * Lower is better, and any unlisted string ranks 4, below blocked.
     */
    private fun severityRank(c: String): Int = when (c) {
        "fast" -> 0
        "medium" -> 1
        "slow" -> 2
        "blocked" -> 3
        else -> 4
    }

    /** Parse a traffic GeoJSON FeatureCollection into a RoadStatus list. Features without properties are skipped; any parse error yields an empty list. */
    fun parse(fc: String): List<RoadStatus> {
        // Malformed JSON or a non-object feature entry fails the whole parse, so the result is
        // empty rather than partial.
        return runCatching {
            val features = JSONObject(fc).optJSONArray("features") ?: JSONArray()
            (0 until features.length()).mapNotNull { parseFeature(features.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun parseFeature(f: JSONObject): RoadStatus? {
        val props = f.optJSONObject("properties") ?: return null
        val geomCoords = f.optJSONObject("geometry")?.optJSONArray("coordinates")
        // A pair needs two numeric entries in GeoJSON order; shorter or non-numeric pairs are
        // skipped and extra entries are ignored.
        val coords = if (geomCoords != null) {
            (0 until geomCoords.length()).mapNotNull { i ->
                val c = geomCoords.optJSONArray(i)
                if (c != null && c.length() >= 2) {
                    doubleArrayOf(c.optDouble(0, Double.NaN), c.optDouble(1, Double.NaN)).takeIf { !it[0].isNaN() && !it[1].isNaN() }
                } else null
            }
        } else {
            emptyList()
        }
        // A lane's index defaults to its array position.
        val lanesArr = props.optJSONArray("lanes") ?: JSONArray()
        val lanes = (0 until lanesArr.length()).map { i ->
            val l = lanesArr.getJSONObject(i)
            LaneStatus(
                index = l.optInt("i", i),
                congestion = (l.optString("congestion", "unknown")),
                currentKph = optNullableDouble(l, "current_kph"),
                recommended = l.optBoolean("recommended", false),
            )
        }
        // Missing fields fall back to id -1, empty name and class, "unknown" congestion, bearing 0
        // and two-way.
        return RoadStatus(
            id = props.optLong("id", -1L),
            name = props.optString("name", ""),
            roadClass = props.optString("highway_class", ""),
            congestion = props.optString("congestion", "unknown"),
            currentKph = optNullableDouble(props, "current_kph"),
            freeflowKph = optNullableDouble(props, "freeflow_kph"),
            confidence = optNullableDouble(props, "confidence"),
            dirBearing = props.optDouble("dir_bearing", 0.0),
            oneWay = props.optBoolean("one_way", false),
            isSample = props.optString("source", "") == "sample",
            lanes = lanes,
            coordinates = coords,
        )
    }

    /** Missing keys, JSON null and non-numeric values all read as null. */
    private fun optNullableDouble(obj: JSONObject, key: String): Double? {
        // isNull is true for an absent key and for JSON null alike, so this one check covers both.
        if (obj.isNull(key)) return null
        val v = obj.optDouble(key, Double.NaN)
        return if (v.isNaN()) null else v
    }
}
