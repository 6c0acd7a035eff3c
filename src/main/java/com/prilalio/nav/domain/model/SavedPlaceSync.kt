/*
 * Holds one saved place's synced fields, with an update time and a deleted flag.
 */
package com.prilalio.nav.domain.model

data class SavedPlaceSync(
    val placeId: String,
    val label: String?,
    val name: String?,
    val lat: Double?,
    val lon: Double?,
    val updatedAt: Long,
    val deleted: Boolean,
)
