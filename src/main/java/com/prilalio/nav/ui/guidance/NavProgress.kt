package com.prilalio.nav.ui.guidance

import com.prilalio.nav.domain.model.RouteStep

/** Snapshot of mid-route progress for the Routing UI. */
data class NavProgress(
    val index: Int,
    val step: RouteStep,
    val distanceToTurn: Double,
    val phase: GuidancePhase,
    /** Meters left to the destination. */
    val remainingMeters: Double,
    /** Seconds left to the destination; 0 when not given. */
    val remainingSeconds: Double = 0.0
)
