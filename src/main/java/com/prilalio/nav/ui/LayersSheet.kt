package com.prilalio.nav.ui

import android.app.Activity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.prilalio.nav.databinding.SheetLayersBinding

/**
 * The layers sheet (sheet_layers): map type, 3D, place names, traffic incidents (off and disabled
 * without the traffic capability) and nearby traffic, shown as the state has them and sent to the
 * view model when changed. btnVoiceSettings closes it and opens the voice sheet.
 */
object LayersSheet {

    fun show(activity: Activity, vm: MapViewModel): BottomSheetDialog {
        val b = SheetLayersBinding.inflate(activity.layoutInflater)
        val s = vm.state.value
        val modes = mapOf(b.btnModeSystem.id to MapMode.SYSTEM, b.btnModeDay.id to MapMode.DAY, b.btnModeNight.id to MapMode.NIGHT)
        b.mapTypeGroup.check(modes.entries.first { it.value == s.mapMode }.key)
        b.switch3d.isChecked = s.map3d
        b.switchLayersLabels.isChecked = s.labelsVisible
        b.switchLayersTraffic.isChecked = s.trafficOverlay
        b.switchLayersTraffic.isEnabled = s.capabilities.traffic
        b.switchLayersNearby.isChecked = s.trafficNearbyOn

        // Listeners are set after the initial values, so opening the sheet changes nothing.
        b.mapTypeGroup.addOnButtonCheckedListener { _, id, checked -> if (checked) modes[id]?.let(vm::setMapMode) }
        b.switch3d.setOnCheckedChangeListener { _, on -> vm.setMap3d(on) }
        b.switchLayersLabels.setOnCheckedChangeListener { _, on -> vm.setLabelsVisible(on) }
        b.switchLayersTraffic.setOnCheckedChangeListener { _, on ->
            if (on != vm.state.value.trafficOverlay) vm.toggleTrafficOverlay()
        }
        b.switchLayersNearby.setOnCheckedChangeListener { _, on -> vm.setTrafficNearby(on) }

        val dialog = BottomSheetDialog(activity)
        b.btnVoiceSettings.setOnClickListener {
            dialog.dismiss()
            VoiceSheet.show(activity, vm)
        }
        return dialog.apply {
            setContentView(b.root)
            show()
        }
    }
}
