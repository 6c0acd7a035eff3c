// Stand-in replacement for the app's gateway server, for tests and local runs: the sample places
// and roads it answers from, and the plain geometry it computes with. Nothing here is real map data.
package com.prilalio.stubs.gateway

import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A searchable place from places.json. */
data class Place(
    val id: String,
    val name: String,
    val address: String,
    val category: String,
    val lat: Double,
    val lon: Double,
    val openingHours: String? = null,
    val phone: String? = null,
    val website: String? = null,
    val brand: String? = null,
)

/** A road segment from roads.json; [coords] are [lon, lat] pairs in travel order. */
data class Road(
    val id: Long,
    val name: String,
    val highwayClass: String,
    val lanes: Int,
    val freeflowKph: Double,
    val oneWay: Boolean,
    val coords: List<DoubleArray>,
    val ref: String? = null,
    val maxspeedKmh: Int? = null,
    val toll: Boolean = false,
) {
    /** Bearing from the first to the last point, degrees 0..360. */
    val bearing: Double
        get() = Geo.bearing(coords.first()[1], coords.first()[0], coords.last()[1], coords.last()[0])
}

/**
 * The places and roads the server answers from. [load] reads `/gateway/places.json` and
 * `/gateway/roads.json` from the class path; when they are not there (e.g. a plain kotlinc run) it
 * falls back to the folder named by the system property `gateway.data.dir`, then to
 * `stubs/gateway/data` under the working directory.
 */
class GatewayData(
    val places: List<Place>,
    val roads: List<Road>,
    val attribution: String = "Sample places data (stand-in gateway)",
) {
    companion object {
        fun load(): GatewayData {
            val placesObj = JSONObject(read("places.json"))
            return GatewayData(
                places = parsePlaces(placesObj.getJSONArray("places")),
                roads = parseRoads(JSONObject(read("roads.json")).getJSONArray("roads")),
                attribution = placesObj.optString("attribution", "Sample places data (stand-in gateway)"),
            )
        }

        fun read(name: String): String {
            GatewayData::class.java.getResourceAsStream("/gateway/$name")?.use {
                return it.readBytes().toString(Charsets.UTF_8)
            }
            val dirs = listOfNotNull(System.getProperty("gateway.data.dir"), "stubs/gateway/data")
            for (d in dirs) {
                val f = File(d, name)
                if (f.isFile) return f.readText()
            }
            throw IllegalStateException(
                "gateway data file $name not found on the class path (/gateway/$name) or in $dirs",
            )
        }

        fun parsePlaces(arr: JSONArray): List<Place> = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Place(
                id = o.getString("id"),
                name = o.getString("name"),
                address = o.optString("address", ""),
                category = o.getString("category"),
                lat = o.getDouble("lat"),
                lon = o.getDouble("lon"),
                openingHours = o.optStringOrNull("opening_hours"),
                phone = o.optStringOrNull("phone"),
                website = o.optStringOrNull("website"),
                brand = o.optStringOrNull("brand"),
            )
        }

        fun parseRoads(arr: JSONArray): List<Road> = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val c = o.getJSONArray("coordinates")
            Road(
                id = o.getLong("id"),
                name = o.getString("name"),
                highwayClass = o.getString("highway_class"),
                lanes = o.optInt("lanes", 2),
                freeflowKph = o.getDouble("freeflow_kph"),
                oneWay = o.optBoolean("one_way", false),
                coords = (0 until c.length()).map { j ->
                    val p = c.getJSONArray(j); doubleArrayOf(p.getDouble(0), p.getDouble(1))
                },
                ref = o.optStringOrNull("ref"),
                maxspeedKmh = if (o.has("maxspeed_kmh")) o.getInt("maxspeed_kmh") else null,
                // Without an explicit flag, motorway and trunk roads count as tolled.
                toll = o.optBoolean("toll", o.getString("highway_class") in setOf("motorway", "trunk")),
            )
        }

        private fun JSONObject.optStringOrNull(k: String): String? =
            if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }
    }
}

/** Spherical-earth helpers; lat/lon in degrees, distances in metres. */
object Geo {
    const val EARTH_R = 6_371_000.0

    fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_R * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Initial bearing from point 1 to point 2, degrees clockwise from north in 0..360. */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Signed turn angle from bearing [from] to bearing [to], in (-180, 180]; positive is right. */
    fun turnAngle(from: Double, to: Double): Double {
        var d = (to - from) % 360.0
        if (d > 180.0) d -= 360.0
        if (d <= -180.0) d += 360.0
        return d
    }

    /** Smallest angle between two bearings, 0..180. */
    fun angleBetween(a: Double, b: Double): Double = abs(turnAngle(a, b))

    /**
     * Distance from a point to the segment a→b and the fraction (0..1) of the way along it of the
     * closest point, on a local flat projection around the point (fine at city scale).
     */
    fun toSegment(lat: Double, lon: Double, aLat: Double, aLon: Double, bLat: Double, bLon: Double): Pair<Double, Double> {
        val kx = Math.toRadians(1.0) * EARTH_R * cos(Math.toRadians(lat))
        val ky = Math.toRadians(1.0) * EARTH_R
        val ax = (aLon - lon) * kx; val ay = (aLat - lat) * ky
        val bx = (bLon - lon) * kx; val by = (bLat - lat) * ky
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
        val px = ax + t * dx; val py = ay + t * dy
        return sqrt(px * px + py * py) to t
    }

    /** Distance from a point to a [lon, lat] polyline (to any point on it, not only vertices). */
    fun toPolyline(lat: Double, lon: Double, coords: List<DoubleArray>): Double {
        if (coords.size == 1) return haversine(lat, lon, coords[0][1], coords[0][0])
        var best = Double.MAX_VALUE
        for (i in 0 until coords.size - 1) {
            val a = coords[i]; val b = coords[i + 1]
            best = minOf(best, toSegment(lat, lon, a[1], a[0], b[1], b[0]).first)
        }
        return best
    }

    /** Length of a [lon, lat] polyline, summed segment by segment. */
    fun length(coords: List<DoubleArray>): Double =
        (0 until coords.size - 1).sumOf { haversine(coords[it][1], coords[it][0], coords[it + 1][1], coords[it + 1][0]) }

    /** Eight-point compass word for a bearing: "north", "northeast", … */
    fun compass(bearing: Double): String {
        val names = listOf("north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest")
        val b = ((bearing % 360.0) + 360.0) % 360.0
        return names[(((b + 22.5) / 45.0).toInt()) % 8]
    }

    fun round(v: Double, places: Int): Double {
        var f = 1.0
        repeat(places) { f *= 10.0 }
        return Math.round(v * f) / f
    }
}
