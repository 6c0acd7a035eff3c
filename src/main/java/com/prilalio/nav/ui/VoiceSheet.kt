package com.prilalio.nav.ui

import android.app.Activity
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.prilalio.nav.R
import com.prilalio.nav.databinding.SheetVoiceBinding
import com.prilalio.nav.domain.model.TtsVoiceInfo
import com.prilalio.nav.ui.guidance.VoiceSelection
import java.util.Locale

/**
 * The voice sheet (sheet_voice): the speech engine, whether guidance follows the app language or
 * speaks a chosen language and voice, and the speaking speed, filled from the current settings and
 * what the TTS engine offers. Test voice applies the form and speaks a sample; closing the sheet
 * applies and stores the form.
 */
object VoiceSheet {

    fun show(activity: Activity, vm: MapViewModel): BottomSheetDialog {
        val b = SheetVoiceBinding.inflate(activity.layoutInflater)
        val engines = VoiceSelection.orderedEngines(vm.engineOptions())
        val voices = vm.voiceOptions()
        val languages = VoiceSelection.languages(voices)
        // The language the engine speaks while following the app language (as TtsGuidanceEngine has it).
        val appLocale = activity.resources.configuration.locales[0] ?: Locale.getDefault()
        val appTag = appLocale.toLanguageTag()
        val current = vm.currentVoiceSettings()
        // With no language chosen yet, turning Follow off starts from the app language.
        var form = current.copy(
            enginePackage = VoiceSelection.resolveEnginePackage(engines, current.enginePackage),
            languageTag = current.languageTag.ifBlank { appTag },
        )

        // "" is the device's default engine.
        val enginePackages = listOf("") + engines.map { it.packageName }
        val engineLabels = listOf(activity.getString(R.string.voice_engine_default)) + engines.map { it.label }
        fun languageLabel(tag: String) = Locale.forLanguageTag(tag).getDisplayName(appLocale)
        fun voiceLabel(v: TtsVoiceInfo) = listOfNotNull(
            v.name,
            activity.getString(R.string.voice_default_voice).takeIf { v.isDefault },
            activity.getString(R.string.voice_network_voice).takeIf { v.requiresNetwork },
        ).joinToString(" · ")

        b.engineInput.setSimpleItems(engineLabels.toTypedArray())
        b.languageInput.setSimpleItems(languages.map(::languageLabel).toTypedArray())
        b.switchFollowSystem.isChecked = form.followSystemLanguage
        b.rateSlider.valueFrom = VoiceSelection.MIN_RATE
        b.rateSlider.valueTo = VoiceSelection.MAX_RATE
        b.rateSlider.value = VoiceSelection.clampRate(form.rate)

        var listed = emptyList<TtsVoiceInfo>()
        fun render() {
            // Following the app language, the engine takes that language's voice: the pickers show it, disabled.
            val spoken = if (form.followSystemLanguage) form.copy(languageTag = appTag, voiceId = "") else form
            listed = VoiceSelection.voicesFor(voices, spoken.languageTag)
            val pick = VoiceSelection.preferredVoice(voices, spoken)
            b.engineInput.setText(engineLabels[enginePackages.indexOf(form.enginePackage)], false)
            b.languageInput.setText(languageLabel(spoken.languageTag), false)
            b.voiceInput.setSimpleItems(listed.map(::voiceLabel).toTypedArray())
            b.voiceInput.setText(pick?.let(::voiceLabel).orEmpty(), false)
            b.languageLayout.isEnabled = !form.followSystemLanguage
            b.voiceLayout.isEnabled = !form.followSystemLanguage && listed.isNotEmpty()
            val note = when {
                pick == null -> R.string.voice_no_voices
                !VoiceSelection.isFullyOffline(voices, spoken) -> R.string.voice_network_voice
                else -> null
            }
            b.tvVoiceNote.visibility = if (note == null) View.GONE else View.VISIBLE
            if (note != null) b.tvVoiceNote.setText(note)
        }
        render()

        // Listeners are set after the initial values, so opening the sheet changes nothing.
        b.engineInput.setOnItemClickListener { _, _, i, _ -> form = form.copy(enginePackage = enginePackages[i]); render() }
        b.languageInput.setOnItemClickListener { _, _, i, _ -> form = form.copy(languageTag = languages[i]); render() }
        b.voiceInput.setOnItemClickListener { _, _, i, _ -> form = form.copy(voiceId = listed[i].id); render() }
        b.switchFollowSystem.setOnCheckedChangeListener { _, on -> form = form.copy(followSystemLanguage = on); render() }
        b.rateSlider.addOnChangeListener { _, value, _ -> form = form.copy(rate = value) }
        b.btnTestVoice.setOnClickListener {
            vm.updateVoiceSettings(form)
            render()
            if (!vm.previewVoice()) {
                b.tvVoiceNote.visibility = View.VISIBLE
                b.tvVoiceNote.setText(R.string.voice_no_voices)
            }
        }

        return BottomSheetDialog(activity).apply {
            setContentView(b.root)
            setOnDismissListener { vm.updateVoiceSettings(form) }
            show()
        }
    }
}
