package com.prilalio.nav.ui

/** The map's visual mode. [SYSTEM] follows the OS light/dark setting; [DAY]
 * and [NIGHT] override it. */
enum class MapMode { SYSTEM, DAY, NIGHT }
