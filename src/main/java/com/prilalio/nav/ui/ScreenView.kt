package com.prilalio.nav.ui

import android.location.Location
import android.view.View
import android.widget.TextView

/**
 * One screen of MainActivity: the views of one layout, joined to the view model. MainActivity
 * builds the one for `state.screen` (MainActivity.screenFor), sets [root] as its content, calls
 * [render] with every state while started, forwards its own lifecycle, and hands each one-second
 * tick to it. A screen reaches the activity's shared members (vm, mapCenter, deviceHash,
 * askLabel, note) through the MainActivity it is built with.
 */
interface ScreenView {
    /** The screens this view shows; while `state.screen` stays among them it is kept, not rebuilt. */
    val screens: Set<Screen>

    /** The layout's root, set as the activity's content. */
    val root: View

    /** Shows [s]; called with every state while the activity is started. */
    fun render(s: UiState)

    /** Every one-second tick while started, with or without a fix (e.g. to show the GPS status). */
    fun onTick() {}

    /** Every tick that has a usable fix, after MainActivity has fed it to the view model. */
    fun onFix(fix: Location) {}

    // The activity's lifecycle while this view is shown (e.g. for a MapView). A view built while
    // the activity is started gets onStart (and onResume) at once.
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}

    /** The view is dropped: the activity ends, or another screen's layout replaces it. */
    fun onDestroy() {}
}

/** Shows the view when [on], else takes it out of the layout. */
internal fun View.visible(on: Boolean) {
    visibility = if (on) View.VISIBLE else View.GONE
}

/** Shows [text], or hides the view when there is none. */
internal fun TextView.show(text: String?) {
    visible(!text.isNullOrBlank())
    this.text = text.orEmpty()
}
