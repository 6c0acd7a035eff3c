package com.prilalio.nav.ui.guidance

/** Guidance phase of the current maneuver: approaching, turn imminent, near arrival, arrived. */
enum class GuidancePhase { APPROACH, TURN_NOW, NEAR_ARRIVAL, ARRIVED }
