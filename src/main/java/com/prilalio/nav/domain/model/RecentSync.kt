/*
 * Adds optional coordinates, an updatedAt timestamp and a deleted flag to the recent-query fields.
 */
package com.prilalio.nav.domain.model

data class RecentSync(
    val query: String,
    val name: String?,
    val detail: String?,
    val lat: Double?,
    val lon: Double?,
    val updatedAt: Long,
    val deleted: Boolean
)
