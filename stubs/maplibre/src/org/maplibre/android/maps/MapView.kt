/*
 * Stand-in for MapLibre's MapView, which is a native map renderer that can't run on this host
 * (Robolectric). It holds only what the app's screens use and draws no map.
 */
package org.maplibre.android.maps

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs)
