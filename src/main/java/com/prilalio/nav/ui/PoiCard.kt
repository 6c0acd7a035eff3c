package com.prilalio.nav.ui

import com.prilalio.nav.domain.model.Poi
import com.prilalio.nav.domain.model.PoiDetail

/** A selected place plus its optional place detail. */
data class PoiCard(val poi: Poi, val detail: PoiDetail? = null)
