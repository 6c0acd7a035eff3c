package com.prilalio.nav.ui

import com.prilalio.nav.domain.model.LatLng
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Loads active traffic reports around [pt] into the alerts state. */
suspend fun MapViewModel.loadAlertsFor(pt: LatLng) {
    // A failed lookup leaves the previous alerts in place, and nothing is reported.
    delay(200)
    val b = DriveTabLogic.bbox(pt)
    runCatching { container.trafficRepository.activeReports(b.minLon, b.minLat, b.maxLon, b.maxLat) }
        .onSuccess { list -> _state.update { it.copy(alerts = list) } }
}
