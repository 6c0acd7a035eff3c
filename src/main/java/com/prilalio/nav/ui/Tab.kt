package com.prilalio.nav.ui

/** Bottom navigation tabs. */
enum class Tab { HOME, NEARBY, MESSAGE, RIDE, PROFILE }
