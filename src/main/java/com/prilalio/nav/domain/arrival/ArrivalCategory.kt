package com.prilalio.nav.domain.arrival

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** Categories worth surfacing near the destination. */
data class ArrivalCategory(
    val key: String,
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
)
