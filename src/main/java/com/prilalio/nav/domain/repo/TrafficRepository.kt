package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.RoadStatus
import com.prilalio.nav.domain.model.TrafficReport
import org.json.JSONException

/**
 * Every write call carries a deviceHash for the reporting device. activeReports takes longitude
 * before latitude, while report and nearbyTraffic take latitude first.
 */
interface TrafficRepository {
    /** Submits a traffic report of type [rtype] at [lat]/[lon] for the given [deviceHash]. */
    @Throws(JSONException::class)
    suspend fun report(rtype: String, lat: Double, lon: Double, deviceHash: String): Long

    /** Confirm an existing traffic report from the current device. */
    suspend fun confirmReport(id: Long, deviceHash: String): String?

    /** Reject an existing traffic report from the current device. */
    suspend fun rejectReport(id: Long, deviceHash: String): Boolean

    /** Active traffic reports inside the bbox minLon,minLat,maxLon,maxLat. */
    suspend fun activeReports(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): List<TrafficReport>

    /** Road traffic within [radiusM] metres of a point. */
    suspend fun nearbyTraffic(lat: Double, lon: Double, radiusM: Double): List<RoadStatus>
}
