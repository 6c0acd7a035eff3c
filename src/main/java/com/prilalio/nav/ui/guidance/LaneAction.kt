package com.prilalio.nav.ui.guidance

/** What one lane lets you do at the upcoming maneuver — drives the lane-icon row. */
enum class LaneAction {
    NONE,            // empty / unknown lane
    THROUGH,
    /**
     * Listed from sharpest to slightest on the left side, and from slightest to sharpest on the
     * right.
     */
    SHARP_LEFT, LEFT, SLIGHT_LEFT,
    SLIGHT_RIGHT, RIGHT, SHARP_RIGHT,
    REVERSE,
    MERGE_LEFT, MERGE_RIGHT
}
