/*
 * Implements RouteRepository by handing every argument unchanged to GatewayApi.route and returning
 * its RoutePlan.
 */
package com.prilalio.nav.data.repository

import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.RoutePlan
import com.prilalio.nav.domain.repo.RouteRepository
import org.json.JSONException

/** Fetches routes through the gateway API. */
class RouteRepositoryImpl(private val api: GatewayApi) : RouteRepository {

    /**
     * The annotation declares JSONException for Java callers, and any such exception can only come
     * from api.route.
     */
    @Throws(JSONException::class)
    override suspend fun route(
        from: LatLng, to: LatLng, mode: String, avoidTraffic: Boolean, alternates: Int,
    ): RoutePlan = api.route(from, to, mode, avoidTraffic, alternates)
}
