/*
 * Stand-in for MapLibre's org.maplibre.android.MapLibre, the SDK's entry point, which the app must
 * call before it inflates a MapView. The stand-in has nothing to set up.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /** Set-up before the first MapView; the stand-in returns its one instance. */
        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance
    }
}
