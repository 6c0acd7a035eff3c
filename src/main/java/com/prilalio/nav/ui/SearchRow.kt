package com.prilalio.nav.ui

import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.RecentQuery
import com.prilalio.nav.domain.model.SavedPlace

/** A single row in the search dropdown: a section header, a place, a recent search, or a saved place. */
sealed class SearchRow {
    /**
     * Only Header gets its own view type. All other variants share the row layout.
     */
    data class Header(val title: String) : SearchRow()
    data class Place(val poi: Poi, val distanceText: String?) : SearchRow()
    data class Recent(val item: RecentQuery) : SearchRow()
    data class Saved(val item: SavedPlace) : SearchRow()
}
