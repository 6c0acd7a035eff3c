package com.prilalio.nav.ui

/** A map pin action: coordinates and a display name. */
data class PinAction(val lat: Double, val lon: Double, val name: String)
