package com.prilalio.nav.domain.model

/**
 * Holds a query string plus a name and detail, all three non-null.
 */
data class RecentQuery(
    val query: String,
    val name: String,
    val detail: String
)
