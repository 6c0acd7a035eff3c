/*
 * Suspending access to saved places: list them, save one and get a Long back, or delete by id.
 */
package com.prilalio.nav.domain.repo

import com.prilalio.nav.domain.model.SavedPlace

interface PlacesRepository {
    suspend fun saved(): List<SavedPlace>
    suspend fun save(place: SavedPlace): Long
    suspend fun delete(id: Long)
}
