/*
 * Bundles a server timestamp, an optional profile, and lists of saved places, recent searches and
 * settings.
 */
package com.prilalio.nav.domain.model

data class SyncSnapshot(
    val serverTs: Long,
    val profile: ProfileSync?,
    val savedPlaces: List<SavedPlaceSync>,
    val recentSearches: List<RecentSync>,
    val settings: List<SettingSync>,
)
