/*
 * Declares one suspending route request between two points that returns a RoutePlan, defaulting to
 * car mode, traffic avoidance and two alternates.
 */
package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.RoutePlan
import org.json.JSONException

interface RouteRepository {
    @Throws(JSONException::class)
    suspend fun route(
        from: LatLng, to: LatLng,
        mode: String = "car",
        avoidTraffic: Boolean = true,
        alternates: Int = 2
    ): RoutePlan
}
