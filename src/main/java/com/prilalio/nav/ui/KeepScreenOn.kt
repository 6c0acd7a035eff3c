package com.prilalio.nav.ui

import android.app.Activity
import android.view.WindowManager

/**
 * Keep the app window from dimming/sleeping while it is shown.
 *
 * Navigation is passive: the user reads the map and voice prompts without touching
 * the phone, so Android would otherwise dim and lock mid-trip.
 */
fun Activity.keepScreenOnWhileFocused() {
    // The flag only holds while this window is visible; no wake-lock permission is needed.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
