package com.prilalio.nav.ui.guidance

/** One lane in the row: the directions it allows + whether its lane is the one to take. */
data class LaneCell(val actions: List<LaneAction>, val active: Boolean, val valid: Boolean)
