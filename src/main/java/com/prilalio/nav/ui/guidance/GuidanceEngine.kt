package com.prilalio.nav.ui.guidance

import com.prilalio.nav.domain.model.RouteStep

/**
 * Step-by-step turn guidance.
 * Usage: start with the route steps → speakCurrent to announce the current step → advance on "turn done".
 */
interface GuidanceEngine {
    fun start(steps: List<RouteStep>)
    fun speakCurrent()
    fun advance(): RouteStep?
    fun setMuted(muted: Boolean) {}
    fun stop()
    val currentIndex: Int
    val total: Int
}
