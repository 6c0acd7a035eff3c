/*
 * Decides when to load nearby services at arrival, and turns raw POIs into a short ranked marker
 * list. shouldLoad gates loading to the last two guidance phases. radiusMeters gives the
 * per-category limit that is passed to rank as maxMeters. rank measures each POI with haversineM,
 * and formatWalk renders the distances it returns.
 */
package com.prilalio.nav.domain.arrival

import com.prilalio.nav.R
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.ui.guidance.GuidancePhase
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * "Nearby services" offered at arrival — parking, fuel, grocery, etc.
 */
object ArrivalServices {
    const val MAX_MARKERS = 6

    /**
     * Builds a new list on each call. Keys match exactly and are case-sensitive.
     */
    fun categories(): List<ArrivalCategory> =
        listOf(
            ArrivalCategory("parking", R.string.arrival_cat_parking, R.drawable.ic_cat_parking),
            ArrivalCategory("fuel", R.string.arrival_cat_fuel, R.drawable.ic_cat_fuel),
            ArrivalCategory("atm", R.string.arrival_cat_atm, R.drawable.ic_cat_atm),
            ArrivalCategory("grocery", R.string.arrival_cat_grocery, R.drawable.ic_cat_shopping),
        )

    fun isSupported(key: String): Boolean = categories().any { it.key == key }

    fun shouldLoad(phase: GuidancePhase): Boolean =
        phase == GuidancePhase.NEAR_ARRIVAL || phase == GuidancePhase.ARRIVED

    /**
     * Every key other than "parking" gets 1,500 m, including unsupported keys.
     */
    fun radiusMeters(key: String): Double = if (key == "parking") 900.0 else 1_500.0

    /** Dedupe near-identical POIs, sort by walk distance, keep a tight marker budget. */
    fun rank(
        pois: List<Poi>,
        center: LatLng,
        maxMeters: Double,
        limit: Int = MAX_MARKERS,
    ): List<ArrivalSpot> {
        val seen = HashSet<String>()
        return pois
            .mapNotNull { poi ->
                val d = haversineM(center.lat, center.lon, poi.lat, poi.lon)
                if (d > maxMeters) return@mapNotNull null
                // POIs with the same trimmed, lowercased name whose coordinates round to the same
                // 4 decimals count as one place. For example, "Shell " at lat 48.12344 and "shell"
                // at 48.12341 both give 481234, so the later one is dropped. The first one in
                // input order is kept, because deduplication runs before sorting.
                val key = "${poi.name.trim().lowercase()}@${(poi.lat * 10_000).roundToInt()},${(poi.lon * 10_000).roundToInt()}"
                if (!seen.add(key)) return@mapNotNull null
                ArrivalSpot(poi, d)
            }
            .sortedBy { it.distanceM }
            .take(limit)
    }

    fun formatWalk(m: Double): String =
        when {
            m < 100 -> "< 100 m"
            // For example, 347 m gives 34.7, which rounds to 35, shown as "350 m".
            m < 1000 -> "${(m / 10).roundToInt() * 10} m"
            else -> String.format(Locale.ROOT, "%.1f km", m / 1000)
        }

    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a =
            Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) *
                Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) *
                Math.sin(dLon / 2)
        // Great-circle distance on a sphere of radius 6,371 km, in meters.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }
}
