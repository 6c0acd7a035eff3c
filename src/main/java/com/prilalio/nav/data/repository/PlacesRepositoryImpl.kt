package com.prilalio.nav.data.repository

import com.prilalio.nav.data.local.SavedPlaceDao
import com.prilalio.nav.data.local.SavedPlaceEntity
import com.prilalio.nav.domain.model.SavedPlace
import com.prilalio.nav.domain.repo.PlacesRepository
import java.util.UUID

/**
 * Offline saved places. Place metadata + uuid + timestamp stay on-device.
 */
class PlacesRepositoryImpl(private val dao: SavedPlaceDao) : PlacesRepository {

    override suspend fun saved(): List<SavedPlace> =
        dao.all().map { SavedPlace(it.id, it.label, it.name, it.lat, it.lon) }

    /**
     * Every save creates a new placeId and updatedAt and sets deleted to false, so upserting an
     * existing id overwrites them and revives a soft-deleted row.
     */
    override suspend fun save(place: SavedPlace): Long = dao.upsert(
        SavedPlaceEntity(
            id = place.id,
            label = place.label,
            name = place.name,
            lat = place.lat,
            lon = place.lon,
            placeId = UUID.randomUUID().toString(),
            updatedAt = System.currentTimeMillis(),
            deleted = false,
        )
    )

    /**
     * The row is kept and stamped with the delete time.
     */
    override suspend fun delete(id: Long) {
        dao.softDelete(id, System.currentTimeMillis())
    }
}
