/*
 * Declares suspending place lookups: text search, optionally near a point and filtered by
 * category; reverse lookup of a coordinate; and detail for a coordinate.
 */
package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.PoiDetail
import com.prilalio.nav.domain.model.SearchResults
import java.io.UnsupportedEncodingException
import org.json.JSONException

interface SearchRepository {
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun search(query: String, near: LatLng?, category: String? = null): SearchResults
    /**
     * Both coordinate lookups return nullable results, so callers must handle a missing answer.
     */
    suspend fun reverse(lat: Double, lon: Double): Poi?
    suspend fun poiDetail(lat: Double, lon: Double): PoiDetail?
}
