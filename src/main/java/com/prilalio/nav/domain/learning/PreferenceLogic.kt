package com.prilalio.nav.domain.learning

import com.prilalio.nav.domain.model.Route
import kotlin.math.roundToInt

/**
 * PreferenceLogic — pure functions for "the driver's actual taste" learning.
 *
 * Three jobs:
 *  1. odFingerprint  — stable key of the trip's origin/destination area,
 *                      used as the frequent-OD bucket key.
 *  2. routeSignature — cheap fingerprint that distinguishes one route from
 *                      another between the same OD pair.
 *  3. preferredOf    — given the saved choice-ledger for this OD, return
 *                      the signature the driver picks most often.
 */
object PreferenceLogic {

    /** Quantize a WGS84 lat/lon to ~100 m so a small GPS jitter doesn't change the bucket. */
    private fun quantize(v: Double): Long = (v * 1000.0).roundToInt().toLong()

    /** Origin/dest area fingerprint — e.g. "11120,53210>11440,59010". */
    fun odFingerprint(originLat: Double, originLon: Double, destLat: Double, destLon: Double): String =
        "${quantize(originLat)},${quantize(originLon)}>${quantize(destLat)},${quantize(destLon)}"

    /**
     * Stable route signature — hash of sampled, quantized polyline points
     * (or of the rounded distance when there is no geometry).
     *
     * Two routes between the same OD that split off and rejoin will have very
     * different sample geometry, so the hash distinguishes them. Two truly
     * identical alternatives will collide — that's fine.
     */
    fun routeSignature(route: Route, samples: Int = 16): String {
        val coords = route.coordinates
        val sb = StringBuilder()
        if (coords.isEmpty()) {
            // With no geometry, distance is bucketed in 500 m steps, so 1200 m gives "m2". Routes
            // within the same bucket collide.
            sb.append("m").append((route.distanceM / 500.0).roundToInt())
        } else {
            val n = coords.size
            // Sample evenly across the polyline.
            val step = if (n <= samples) 1 else (n - 1) / (samples - 1)
            // step = (n - 1) / (samples - 1) truncates. For n = 100 and samples = 16 that gives
            // step 6, so indices 0, 6, …, 96 yield 17 points.
            var i = 0
            while (i < n) {
                val c = coords[i]
                // Coordinates are read as [lon, lat] and written lat-first. Points with fewer than
                // two values are skipped.
                if (c.size >= 2) sb.append(quantize(c[1])).append(',').append(quantize(c[0])).append(';')
                i += step
            }
            // Always include the exact final quantized point.
            val last = coords.last()
            // The final point is tagged "E" and appended even when the stride already landed on
            // it.
            if (last.size >= 2) sb.append("E").append(quantize(last[1])).append(',').append(quantize(last[0]))
        }
        // The toll flag keeps toll and toll-free variants of the same geometry apart.
        if (route.hasToll) sb.append("|toll")
        return fnv1aHex(sb.toString())
    }

    /**
     * Pick which alternative to auto-select when the driver opens routes for an
     * OD they've travelled before.
     *
     *  - If `preferredSignature` is null/blank → return `fastestIndex`.
     *  - If a known signature matches one of the alternatives → return its index.
     *  - Otherwise → fastest.
     */
    fun selectIndexForPreference(
        routes: List<Route>,
        preferredSignature: String?,
        fastestIndex: Int,
    ): Int {
        // If several alternatives share the signature, the first one wins.
        if (preferredSignature.isNullOrBlank()) return fastestIndex
        routes.forEachIndexed { i, r ->
            if (routeSignature(r) == preferredSignature) return i
        }
        return fastestIndex
    }

    /**
     * For the "driver's usual route" chip on every alternative — returns the
     * index whose signature matches the OD's most-chosen signature, or null
     * when we don't have a learned preference for this OD yet.
     */
    fun usualIndex(routes: List<Route>, preferredSignature: String?): Int? {
        // Matching is the same as in selectIndexForPreference, but yields null instead of a
        // fallback index.
        if (preferredSignature.isNullOrBlank()) return null
        routes.forEachIndexed { i, r ->
            if (routeSignature(r) == preferredSignature) return i
        }
        return null
    }

    /** Format a signature counter map as `"sig=count;sig2=count"`. */
    fun encodeCounts(counts: Map<String, Int>): String =
        counts.entries.joinToString(";") { "${it.key}=${it.value}" }

    /**
     * "{}" counts as empty. Entries without exactly one '=' are dropped, non-numeric counts become
     * 0, and for duplicate keys the last one wins. Keys must not contain ';' or '='.
     */
    fun decodeCounts(s: String?): Map<String, Int> {
        if (s.isNullOrBlank() || s == "{}") return emptyMap()
        return s.split(";").mapNotNull { entry ->
            val kv = entry.split("=")
            if (kv.size != 2) null else kv[0] to (kv[1].toIntOrNull() ?: 0)
        }.toMap()
    }

    fun bump(counts: Map<String, Int>, signature: String): Map<String, Int> {
        // Blank signatures are never counted. The input map is left as is and a new map is
        // returned.
        if (signature.isBlank()) return counts
        val next = (counts[signature] ?: 0) + 1
        return counts + (signature to next)
    }

    /** Most-chosen signature, or null if nothing has been learned yet. */
    fun preferredOf(counts: Map<String, Int>): String? =
        counts.maxByOrNull { it.value }?.takeIf { it.value > 0 }?.key

    // FNV-1a style 64-bit hash — deterministic so signatures stay matchable between sessions.
    private fun fnv1aHex(s: String): String {
        // The standard 64-bit FNV prime, with this app's own seed rather than FNV-1a's offset
        // basis. Changing either alters every signature and orphans stored counts.
        var h = -3750763024181618548L
        val prime = 0x100000001b3L
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Bytes are signed. The mask stops non-ASCII bytes from sign-extending into the high
            // bits.
            h = h xor (b.toLong() and 0xFFL)
            h *= prime
        }
        // Prints as unsigned hex without zero padding, so the length can vary.
        return h.toULong().toString(16)
    }
}
