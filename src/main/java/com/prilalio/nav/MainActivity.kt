package com.prilalio.nav

import android.Manifest
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.prilalio.nav.domain.model.LatLng
import com.prilalio.nav.ui.AppLanguage
import com.prilalio.nav.ui.HomeScreen
import com.prilalio.nav.ui.MapViewModel
import com.prilalio.nav.ui.NavScreen
import com.prilalio.nav.ui.Screen
import com.prilalio.nav.ui.ScreenView
import com.prilalio.nav.ui.SearchScreen
import com.prilalio.nav.ui.UiState
import com.prilalio.nav.ui.keepScreenOnWhileFocused
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre

/**
 * The app's one activity. It collects the view model's state and shows the layout of
 * `state.screen` through a [ScreenView] (see [screenFor]), and holds what every screen shares:
 * the view model, the home map's centre, the device hash, the label dialog and short notes. While
 * started it watches the GPS, keeps the presence feed open and ticks once a second with the fix.
 */
class MainActivity : AppCompatActivity() {

    val vm: MapViewModel by viewModels()

    /**
     * The centre of the home map as last seen (its camera idle), the "centre" handed to searches,
     * alerts and reports; null until the map has been placed somewhere.
     */
    var mapCenter: LatLng? = null

    /** This install's random id, made once and kept in the app's preferences; reports and presence carry it. */
    val deviceHash: String by lazy {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_HASH, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_HASH, it).apply() }
    }

    private var screen: ScreenView? = null

    /** How far the shown screen's lifecycle has been brought: CREATED, STARTED or RESUMED. */
    private var screenState = Lifecycle.State.CREATED

    private val askLocation =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { GpsMonitor.update(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be set up before a layout with a MapView is inflated.
        MapLibre.getInstance(this)
        keepScreenOnWhileFocused()
        if (!GpsMonitor.hasPermission(this)) {
            askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { vm.state.collect { show(it) } }
                while (isActive) {
                    tick()
                    delay(TICK_MS)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        GpsMonitor.update(this)
        vm.startPresence(deviceHash)
        moveScreen(Lifecycle.State.STARTED)
    }

    override fun onResume() {
        super.onResume()
        vm.setLanguage(AppCompatDelegate.getApplicationLocales()[0]?.toLanguageTag() ?: AppLanguage.SYSTEM)
        moveScreen(Lifecycle.State.RESUMED)
    }

    override fun onPause() {
        moveScreen(Lifecycle.State.STARTED)
        super.onPause()
    }

    override fun onStop() {
        moveScreen(Lifecycle.State.CREATED)
        GpsMonitor.stop(this)
        vm.stopPresence()
        super.onStop()
    }

    override fun onDestroy() {
        screen?.onDestroy()
        screen = null
        super.onDestroy()
    }

    /**
     * The view for [screen]. SEARCH and ROUTE share activity_search (one view listing both in its
     * `screens`), NAV has activity_navigation.
     */
    private fun screenFor(screen: Screen): ScreenView = when (screen) {
        Screen.HOME -> HomeScreen(this)
        Screen.SEARCH, Screen.ROUTE -> SearchScreen(this)
        Screen.NAV -> NavScreen(this)
    }

    private fun show(s: UiState) {
        val current = screen
        // The layout changes only when the shown view doesn't cover the new screen.
        if (current == null || s.screen !in current.screens) swapTo(screenFor(s.screen))
        screen?.render(s)
        s.message?.let {
            note(it)
            vm.consumeMessage()
        }
    }

    private fun swapTo(next: ScreenView) {
        screen?.let {
            moveScreen(Lifecycle.State.CREATED)
            it.onDestroy()
        }
        screen = next
        screenState = Lifecycle.State.CREATED
        setContentView(next.root)
        moveScreen(lifecycle.currentState.coerceIn(Lifecycle.State.CREATED, Lifecycle.State.RESUMED))
    }

    /** Brings the shown screen's lifecycle to [target], calling each step once. */
    private fun moveScreen(target: Lifecycle.State) {
        val s = screen ?: return
        if (screenState < Lifecycle.State.STARTED && target >= Lifecycle.State.STARTED) s.onStart()
        if (screenState < Lifecycle.State.RESUMED && target == Lifecycle.State.RESUMED) s.onResume()
        if (screenState == Lifecycle.State.RESUMED && target < Lifecycle.State.RESUMED) s.onPause()
        if (screenState >= Lifecycle.State.STARTED && target < Lifecycle.State.STARTED) s.onStop()
        screenState = target
    }

    /** Once a second while started: the fix, when there is a usable one, goes to the view model and the screen. */
    private fun tick() {
        screen?.onTick()
        val fix = GpsMonitor.currentFix(this) ?: return
        vm.setOriginFromCurrentLocation(getString(R.string.origin_default), fix.latitude, fix.longitude)
        vm.feedPresence(fix.latitude, fix.longitude, fix.bearing.toDouble(), fix.speed * 3.6)
        vm.loadNearbyTraffic(fix.latitude, fix.longitude)
        screen?.onFix(fix)
    }

    /** Asks for a label (Home, Work or typed) and hands it to [onLabel]; every save button uses it. */
    fun askLabel(onLabel: (String) -> Unit) {
        val pad = (24 * resources.displayMetrics.density).toInt()
        val input = EditText(this).apply {
            setHint(R.string.set_label)
            isSingleLine = true
        }
        val box = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.set_home_work)
            .setView(box)
            .setPositiveButton(R.string.btn_save) { _, _ ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onLabel)
            }
            .setNeutralButton(R.string.home) { _, _ -> onLabel(getString(R.string.home)) }
            .setNegativeButton(R.string.work) { _, _ -> onLabel(getString(R.string.work)) }
            .show()
    }

    /** A short note at the bottom of the shown screen. */
    fun note(text: String) {
        screen?.let { Snackbar.make(it.root, text, Snackbar.LENGTH_LONG).show() }
    }

    fun note(@StringRes text: Int) = note(getString(text))

    private companion object {
        const val TICK_MS = 1_000L
        const val PREFS = "prilalio"
        const val KEY_DEVICE_HASH = "device_hash"
    }
}
