/*
 * A point of interest with id, name, detail, optional category and coordinates.
 */
package com.prilalio.nav.domain.model

data class Poi(
    val id: String,
    val name: String,
    val detail: String,
    val category: String?,
    val lat: Double,
    val lon: Double,
)
