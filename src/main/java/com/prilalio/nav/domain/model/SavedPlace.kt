/*
 * Stores a labelled, named location by coordinates; id is 0 unless given.
 */
package com.prilalio.nav.domain.model

data class SavedPlace(
    val id: Long = 0,
    val label: String,
    val name: String,
    val lat: Double,
    val lon: Double
)
