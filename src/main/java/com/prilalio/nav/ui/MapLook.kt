package com.prilalio.nav.ui

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.prilalio.nav.R
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * Puts the map settings of [UiState] on a map: [UiState.mapMode] and [UiState.labelsVisible] into
 * its style, [UiState.map3d] into its camera tilt. The app has no tile source, so the style is a
 * plain background (light by day, dark by night) and a place-label layer that the labels switch
 * shows or hides. Only what changed is set again.
 */
class MapLook(private val context: Context) {

    private var styleJson: String? = null

    fun apply(map: MapLibreMap, s: UiState) {
        val json = styleJson(night(s.mapMode), s.labelsVisible)
        if (json != styleJson) {
            map.setStyle(Style.Builder().fromJson(json))
            styleJson = json
        }
        val tilt = if (s.map3d) TILT_3D else 0.0
        if (map.cameraPosition.tilt != tilt) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(map.cameraPosition).tilt(tilt).build()))
        }
    }

    /** SYSTEM follows the device's dark theme. */
    private fun night(mode: MapMode) = when (mode) {
        MapMode.DAY -> false
        MapMode.NIGHT -> true
        MapMode.SYSTEM -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    private fun styleJson(night: Boolean, labels: Boolean): String {
        val bg = "#%06X".format(0xFFFFFF and ContextCompat.getColor(context, if (night) R.color.dark_bg else R.color.light_bg))
        val name = if (night) "night" else "day"
        val visibility = if (labels) "visible" else "none"
        return """{"version":8,"name":"prilalio-$name",""" +
            """"sources":{"places":{"type":"geojson","data":{"type":"FeatureCollection","features":[]}}},""" +
            """"layers":[{"id":"background","type":"background","paint":{"background-color":"$bg"}},""" +
            """{"id":"place-labels","type":"symbol","source":"places",""" +
            """"layout":{"text-field":["get","name"],"visibility":"$visibility"}}]}"""
    }

    private companion object {
        /** Camera tilt in degrees for the 3D view. */
        const val TILT_3D = 45.0
    }
}
