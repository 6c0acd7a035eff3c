package com.prilalio.nav.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.prilalio.nav.R
import com.prilalio.nav.domain.model.Poi
import org.maplibre.android.annotations.Icon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * What a map shows of the state: markers for the results, the incidents (while the traffic
 * overlay is on), peers, nearby roads, origin, destination and the dropped pin, and the selected
 * route's line; plus its look ([MapLook]). Tapping a result calls [onPlace], tapping a road
 * [onRoad] with its id. The markers are drawn again only when what they show has changed.
 */
class MapLayer(
    private val context: Context,
    private val onPlace: (Poi) -> Unit,
    private val onRoad: (Long) -> Unit,
) {
    private val look = MapLook(context)
    private val iconFactory = IconFactory.getInstance(context)
    private val icons = HashMap<Int, Icon>()
    private val taps = HashMap<Marker, () -> Unit>()
    private var shown: List<Any?>? = null

    /** Call once the map is ready. */
    fun attach(map: MapLibreMap) {
        map.setOnMarkerClickListener { m -> taps[m]?.let { it(); true } ?: false }
    }

    fun render(map: MapLibreMap, s: UiState) {
        look.apply(map, s)
        val incidents = if (s.trafficOverlay) s.incidents else emptyList()
        // Roads come as a fresh batch with every load: they are compared by what their markers show.
        val roads = s.nearbyRoads.map { listOf(it.id, it.name, it.coordinates.getOrNull(it.coordinates.size / 2)?.toList()) }
        val now = listOf(s.results, incidents, s.peers, roads, s.origin, s.destination, s.pin, s.selectedRouteData)
        if (now == shown) return
        shown = now
        map.clear()
        taps.clear()

        s.selectedRouteData?.let { r ->
            map.addPolyline(
                PolylineOptions().addAll(r.coordinates.map { LatLng(it[1], it[0]) })
                    .color(ContextCompat.getColor(context, R.color.route_blue)).width(5f),
            )
        }
        for (road in s.nearbyRoads) {
            val mid = road.coordinates.getOrNull(road.coordinates.size / 2) ?: continue
            add(map, mid[1], mid[0], road.name, R.drawable.ic_traffic_flow) { onRoad(road.id) }
        }
        for (p in s.results) add(map, p.lat, p.lon, p.name, placeIcon(p.category)) { onPlace(p) }
        for (r in incidents) add(map, r.lat, r.lon, r.type, incidentIcon(r.type))
        for (p in s.peers) add(map, p.lat, p.lon, null, R.drawable.ic_peer)
        s.origin?.let { add(map, it.lat, it.lon, it.name, R.drawable.dot_origin) }
        s.destination?.let { add(map, it.lat, it.lon, it.name, R.drawable.dot_dest) }
        // The dropped pin keeps the map's default marker.
        s.pin?.let { add(map, it.lat, it.lon, it.name, null) }
    }

    private fun add(map: MapLibreMap, lat: Double, lon: Double, title: String?, icon: Int?, tap: (() -> Unit)? = null) {
        val opts = MarkerOptions().position(LatLng(lat, lon)).title(title)
        if (icon != null) opts.icon(icons.getOrPut(icon) { iconFactory.fromResource(icon) })
        val marker = map.addMarker(opts)
        if (tap != null) taps[marker] = tap
    }

    private fun placeIcon(category: String?) =
        NearbyLogic.categories().firstOrNull { it.key == category }?.iconRes ?: R.drawable.ic_search

    private fun incidentIcon(type: String) = when (type) {
        "accident" -> R.drawable.ic_incident_accident
        "closure" -> R.drawable.ic_incident_closure
        "congestion" -> R.drawable.ic_incident_congestion
        else -> R.drawable.ic_incident_hazard
    }
}
