/*
 * Defines the fixed list of nearby-place categories, each pairing a key with a label string and an
 * icon drawable, plus helpers that pick a search center and check a key. categories() builds a new
 * list on each call, and isSupported scans that list, so the two always agree.
 */
package com.prilalio.nav.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.prilalio.nav.R
import com.prilalio.nav.domain.model.LatLng

/** Nearby place categories. */
object NearbyLogic {
    /**
     * The key is what isSupported matches against, while labelRes and iconRes are resource ids for
     * display.
     */
    data class NearbyCategory(val key: String, @StringRes val labelRes: Int, @DrawableRes val iconRes: Int)

    /** The 12 nearby categories. Labels are R.string resources so the UI shows the translated
     *  label; [key] is the language-neutral category key. */
    fun categories(): List<NearbyCategory> = listOf(
        NearbyCategory("food", R.string.cat_food, R.drawable.ic_cat_food),
        NearbyCategory("fuel", R.string.cat_fuel, R.drawable.ic_cat_fuel),
        NearbyCategory("parking", R.string.cat_parking, R.drawable.ic_cat_parking),
        NearbyCategory("hotel", R.string.cat_hotel, R.drawable.ic_cat_hotel),
        NearbyCategory("atm", R.string.cat_atm, R.drawable.ic_cat_atm),
        NearbyCategory("coffee", R.string.cat_coffee, R.drawable.ic_cat_coffee),
        NearbyCategory("bank", R.string.cat_bank, R.drawable.ic_cat_bank),
        NearbyCategory("pharmacy", R.string.cat_pharmacy, R.drawable.ic_cat_pharmacy),
        NearbyCategory("hospital", R.string.cat_hospital, R.drawable.ic_cat_hospital),
        NearbyCategory("mosque", R.string.cat_mosque, R.drawable.ic_cat_mosque),
        NearbyCategory("grocery", R.string.cat_grocery, R.drawable.ic_cat_shopping),
        NearbyCategory("attraction", R.string.cat_attraction, R.drawable.ic_cat_attraction),
    )

    /**
     * Takes the first non-null of center, fix, then origin: with center null and fix set, fix
     * wins, and all null gives null.
     */
    fun resolveCenter(center: LatLng?, fix: LatLng?, origin: LatLng?): LatLng? = center ?: fix ?: origin

    /**
     * Compares keys exactly, so "food" matches but "Food" does not.
     */
    fun isSupported(key: String): Boolean = categories().any { it.key == key }
}
