/*
 * Decides per tab whether the map shows, saved places refresh, or nearby results load.
 */
package com.prilalio.nav.ui

/** Pure host-screen tab policy. */
object TabSwitch {
    fun showsMap(tab: Tab) = tab == Tab.HOME
    fun shouldRefreshSaved(tab: Tab) = tab == Tab.PROFILE
    fun shouldLoadNearby(tab: Tab, categoryChosen: Boolean) = tab == Tab.NEARBY && categoryChosen
}
