/*
 * Passes place searches through to GatewayApi. search lets its failures reach the caller. reverse
 * and poiDetail both return null when no result can be had, so for these two a failure looks the
 * same as an empty answer.
 */
package com.prilalio.nav.data.repository

import com.prilalio.nav.data.remote.GatewayApi
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.PoiDetail
import com.prilalio.nav.domain.model.SearchResults
import com.prilalio.nav.domain.repo.SearchRepository
import java.io.UnsupportedEncodingException
import org.json.JSONException

class SearchRepositoryImpl(
    private val api: GatewayApi,
) : SearchRepository {

    /**
     * Nothing is caught here, so callers of search must handle these exceptions themselves.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    override suspend fun search(query: String, near: LatLng?, category: String?): SearchResults =
        api.search(query, near, category = category)

    /**
     * GatewayApi.reverse already returns null when the lookup fails.
     */
    override suspend fun reverse(lat: Double, lon: Double): Poi? = api.reverse(lat, lon)

    // Returns null if the detail call fails.
    override suspend fun poiDetail(lat: Double, lon: Double): PoiDetail? =
        runCatching { api.poiDetail(lat, lon) }.getOrNull()
}
