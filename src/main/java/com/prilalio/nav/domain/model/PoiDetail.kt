/*
 * Value type for a named place at given coordinates; every other detail field may be null.
 */
package com.prilalio.nav.domain.model

data class PoiDetail(
    val name: String,
    val category: String?,
    val lat: Double,
    val lon: Double,
    val address: String? = null,
    val openingHours: String? = null,
    val website: String? = null,
    val phone: String? = null,
    val brand: String? = null
)
