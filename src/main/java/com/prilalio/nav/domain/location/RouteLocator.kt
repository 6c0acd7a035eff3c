package com.prilalio.nav.domain.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal fun toRadians(deg: Double): Double = Math.toRadians(deg)

internal fun toDegrees(rad: Double): Double = Math.toDegrees(rad)

/**
 * Pure-Kotlin geometry over a route polyline (coords as `[lon, lat]` pairs).
 *
 * Local-metres model: points are projected onto a flat plane around a reference point
 * (equirectangular) when projecting a fix onto a segment.
 */
object RouteLocator {

    // Fixed metres per degree of latitude. The lat/lon round trip depends on xy and inv using the
    // same value.
    private const val M_PER_DEG_LAT = 111_320.0

    // Shrinks with latitude. At 60° it is about 55,660 m per degree.
    private fun mPerDegLon(latDeg: Double): Double = M_PER_DEG_LAT * cos(toRadians(latDeg))

    private fun xy(lon: Double, lat: Double, refLat: Double, refLon: Double): DoubleArray {
        val mLon = mPerDegLon(refLat)
        // If the scale is zero, x is forced to 0 instead of dividing by zero in inv.
        val x = if (mLon != 0.0) (lon - refLon) * mLon else 0.0
        return doubleArrayOf(x, (lat - refLat) * M_PER_DEG_LAT)
    }

    private fun inv(dx: Double, dy: Double, refLat: Double, refLon: Double): DoubleArray {
        val mLon = mPerDegLon(refLat)
        val lat = refLat + dy / M_PER_DEG_LAT
        val lon = refLon + if (mLon != 0.0) dx / mLon else 0.0
        return doubleArrayOf(lon, lat) // [lon, lat]
    }

    /** Great-circle distance in metres between two lat/lon points. */
    fun haversineMeters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6_371_000.0
        val dLat = toRadians(bLat - aLat); val dLon = toRadians(bLon - aLon)
        val h = sin(dLat / 2).pow(2) +
            cos(toRadians(aLat)) * cos(toRadians(bLat)) * sin(dLon / 2).pow(2)
        // The atan2 form stays accurate for both very small and near-antipodal separations.
        return 2 * r * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Compass bearing in degrees (0 = north, clockwise) from one lat/lon point to another. */
    fun bearingDeg(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val f1 = toRadians(fromLat); val f2 = toRadians(toLat)
        val dl = toRadians(toLon - fromLon)
        val y = sin(dl) * cos(f2)
        val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
        // atan2 yields -180..180. Adding 360 and taking the modulo maps this to [0, 360), so -90
        // becomes 270.
        return (toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Linear interpolation between two angles in degrees, taking the short way round. */
    fun lerpAngle(aDeg: Double, bDeg: Double, t: Double): Double {
        // This assumes angles within [0, 360). Example: 350 to 10 gives d = 20, not -340.
        val d = (bDeg - aDeg + 540.0) % 360.0 - 180.0
        // The double modulo keeps the result in [0, 360) even when aDeg + d*t is negative.
        return ((aDeg + d * t) % 360.0 + 360.0) % 360.0
    }

    /** Cumulative metre offsets from the start of each vertex of [coords]. */
    private fun cumulative(coords: List<DoubleArray>): DoubleArray {
        // c[0] stays 0, and the offsets never decrease along the list.
        val c = DoubleArray(coords.size)
        for (i in 1 until coords.size) {
            // Points are [lon, lat], so index 1 is latitude.
            c[i] = c[i - 1] + haversineMeters(coords[i - 1][1], coords[i - 1][0], coords[i][1], coords[i][0])
        }
        return c
    }

    /** Total route length in metres. 0 if fewer than 2 points. */
    fun totalLength(coords: List<DoubleArray>): Double {
        if (coords.size < 2) return 0.0
        return cumulative(coords).last()
    }

    /**
     * Map-match a raw GPS fix onto the route. Returns the nearest point on the polyline as a
     * [SnappedPoint], or null if the route has fewer than 2 points.
     *
     * When [prevAlong] is supplied the search is first restricted to segments within [windowM]
     * of it; if none of those match, the whole route is searched.
     */
    fun mapMatch(
        rawLat: Double,
        rawLon: Double,
        coords: List<DoubleArray>,
        prevAlong: Double? = null,
        windowM: Double = 300.0,
    ): SnappedPoint? {
        if (coords.size < 2) return null
        val cum = cumulative(coords)
        var best: SnappedPoint? = null

        fun considerSegment(i: Int) {
            val a = coords[i]; val b = coords[i + 1]
            // The plane is centred on the raw fix, so the fix sits at the origin.
            val axy = xy(a[0], a[1], rawLat, rawLon)
            val bxy = xy(b[0], b[1], rawLat, rawLon)
            val pxy = xy(rawLon, rawLat, rawLat, rawLon) // GPS fix at origin in local plane
            val abx = bxy[0] - axy[0]; val aby = bxy[1] - axy[1]
            val apx = pxy[0] - axy[0]; val apy = pxy[1] - axy[1]
            val len2 = abx * abx + aby * aby
            // t is clamped so the projection stays on the segment. A zero-length segment snaps to
            // its start.
            val t = if (len2 == 0.0) 0.0 else ((apx * abx + apy * aby) / len2).coerceIn(0.0, 1.0)
            val projx = axy[0] + t * abx; val projy = axy[1] + t * aby
            val cross = hypot(pxy[0] - projx, pxy[1] - projy)
            val along = cum[i] + (cum[i + 1] - cum[i]) * t
            val ll = inv(projx, projy, rawLat, rawLon)
            val brg = bearingDeg(a[1], a[0], b[1], b[0])
            val cand = SnappedPoint(ll[1], ll[0], along, brg, cross)
            // With the strict <, ties keep the earlier segment.
            if (best == null || cand.crossTrackM < best!!.crossTrackM) best = cand
        }

        if (prevAlong != null) {
            // Restricted pass: only segments within the progress window.
            for (i in 0 until coords.size - 1) {
                // A segment is skipped only if it lies entirely outside the window. Example:
                // prevAlong 1000 with windowM 300 keeps any segment overlapping 700..1300.
                if (cum[i + 1] < prevAlong - windowM || cum[i] > prevAlong + windowM) continue
                considerSegment(i)
            }
            if (best != null) return best // found something in the window
        }
        // Full-search fallback (no prevAlong, or the window matched nothing).
        for (i in 0 until coords.size - 1) considerSegment(i)
        return best
    }

    /**
     * The point [alongMeters] down the route from its start, interpolated along the containing
     * segment. Clamped to the route's ends. Returns null if there are fewer than 2 points.
     */
    fun pointAtDistance(coords: List<DoubleArray>, alongMeters: Double): SnappedPoint? {
        if (coords.size < 2) return null
        val cum = cumulative(coords)
        val total = cum.last()
        val d = alongMeters.coerceIn(0.0, total)
        var i = 0
        // The strict < means a distance exactly on a vertex uses the earlier segment. i never
        // passes the last segment.
        while (i < coords.size - 2 && cum[i + 1] < d) i++
        val a = coords[i]; val b = coords[i + 1]
        val segLen = cum[i + 1] - cum[i]
        // Longitude and latitude are interpolated linearly by the metre fraction of the segment.
        val t = if (segLen <= 0.0) 0.0 else ((d - cum[i]) / segLen).coerceIn(0.0, 1.0)
        val lon = a[0] + (b[0] - a[0]) * t
        val lat = a[1] + (b[1] - a[1]) * t
        val brg = bearingDeg(a[1], a[0], b[1], b[0])
        // The point lies on the route, so its cross-track distance is 0.
        return SnappedPoint(lat, lon, d, brg, 0.0)
    }


}
