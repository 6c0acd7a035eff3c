package com.prilalio.nav.ui

import com.prilalio.nav.domain.model.Poi
import kotlinx.coroutines.flow.update

/** Set the route origin from the dropped point, reverse-resolved to a place when possible. */
suspend fun MapViewModel.originFromMapWork(lat: Double, lon: Double) {
    // A failed or null reverse lookup yields a plain pin at lat/lon.
    val poi = runCatching { container.searchRepository.reverse(lat, lon) }.getOrNull()
        ?: Poi("origin", "Dropped pin", "", null, lat, lon)
    // The edit ends and the old route goes, as when a search pick fills the origin.
    _state.update { it.copy(origin = poi, pin = null, editingOrigin = false, routePlan = null) }
}
