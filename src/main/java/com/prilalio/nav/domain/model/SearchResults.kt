package com.prilalio.nav.domain.model

/**
 * A list of POIs plus an optional attribution line to show alongside them.
 */
data class SearchResults(
    val items: List<Poi>,
    val attribution: String? = null,
)
