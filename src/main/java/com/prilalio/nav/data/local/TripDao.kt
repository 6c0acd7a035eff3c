package com.prilalio.nav.data.local

/**
 * Every call suspends, so it must run from a coroutine or suspend function.
 */
interface TripDao {
    suspend fun insert(trip: TripEntity): Long

    suspend fun update(trip: TripEntity)

    suspend fun recent(limit: Int): List<TripEntity>

    suspend fun byId(id: Long): TripEntity?

    suspend fun count(): Int

    suspend fun clear()
}
