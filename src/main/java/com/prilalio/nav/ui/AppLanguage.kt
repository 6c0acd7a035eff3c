package com.prilalio.nav.ui

/**
 * The app-language override against the app's supported locales.
 * [SYSTEM] (`""`, the follow-system sentinel) means follow the device
 * language: no per-app locale is applied and Android resolves the resources itself.
 *
 * The value is a BCP-47 tag, never an ordinal, so reordering [options] can't
 * corrupt a persisted choice. Kept free of Android types so it's unit-testable.
 */
object AppLanguage {

    /** A persisted value and its autonym label. */
    data class Option(val tag: String, val nativeLabel: String)

    /** "Follow system language" — no per-app locale; the OS resolves resources. */
    const val SYSTEM = ""

    /** Every selectable locale, with the system default first. */
    fun options(): List<Option> = listOf(
        Option(SYSTEM, "System default"),
        Option("ms", "Bahasa Melayu"),
        Option("en", "English"),
        Option("zh", "中文"),
        Option("ta", "தமிழ்"),
    )

    /** True if [tag] is the system sentinel or one of the [options]. An
     * unknown persisted value → caller falls back to [SYSTEM]. */
    fun isSupported(tag: String): Boolean = options().any { it.tag == tag }

    /**
     * The tag to hand to `AppCompatDelegate.setApplicationLocales`, or `null`
     * to clear any explicit override and follow the system.
     */
    fun tagToApply(tag: String): String? = tag.ifEmpty { null }

    /** Display label for [tag], falling back to "System default" so an unknown
     * persisted value reads sanely instead of rendering blank. */
    fun labelFor(tag: String): String =
        options().firstOrNull { it.tag == tag }?.nativeLabel ?: options().first().nativeLabel
}
