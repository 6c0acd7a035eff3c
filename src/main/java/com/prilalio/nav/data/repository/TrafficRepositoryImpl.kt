/*
 * Passes traffic calls through to GatewayApi. report lets its failures reach the caller. Every
 * other method turns any thrown failure into an empty list, null or false. For those methods a
 * caller cannot tell a failed call from an empty or negative answer.
 */
package com.prilalio.nav.data.repository

import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.domain.model.RoadStatus
import com.prilalio.nav.domain.model.TrafficReport
import com.prilalio.nav.domain.repo.TrafficRepository
import org.json.JSONException

class TrafficRepositoryImpl(
    private val api: GatewayApi,
) : TrafficRepository {

    /**
     * Returns whatever Long the API gives for the new report. Exceptions are not caught.
     */
    @Throws(JSONException::class)
    override suspend fun report(rtype: String, lat: Double, lon: Double, deviceHash: String): Long =
        api.report(rtype, lat, lon, deviceHash)

    /**
     * Any exception yields an empty list, which is the same value as an area with no reports.
     */
    override suspend fun activeReports(
        minLon: Double, minLat: Double, maxLon: Double, maxLat: Double,
    ): List<TrafficReport> = runCatching { api.activeReports(minLon, minLat, maxLon, maxLat) }.getOrDefault(emptyList())

    // Never throws: a failed call yields an empty list.
    override suspend fun nearbyTraffic(lat: Double, lon: Double, radiusM: Double): List<RoadStatus> =
        runCatching { api.nearbyTraffic(lat, lon, radiusM) }.getOrDefault(emptyList())

    /**
     * A thrown failure becomes null, so it cannot be told apart from a null result returned by the
     * API itself.
     */
    override suspend fun confirmReport(id: Long, deviceHash: String): String? =
        runCatching { api.confirmReport(id, deviceHash) }.getOrNull()

    /**
     * False means the call failed.
     */
    override suspend fun rejectReport(id: Long, deviceHash: String): Boolean =
        runCatching { api.rejectReport(id, deviceHash) }.getOrDefault(false)
}
