package com.prilalio.nav.ui.guidance

import com.prilalio.nav.domain.model.Lane

/**
 * Decode AMap's per-lane direction bitmask into lane actions.
 *
 *   0x002 straight      0x004 sharp-left    0x008 left         0x010 slight-left
 *   0x020 slight-right  0x040 right         0x080 sharp-right
 *   0x100 U-turn/reverse                    0x200 merge-left   0x400 merge-right
 */
object LaneGuidance {
    const val BIT_THROUGH = 0x002
    const val BIT_SHARP_LEFT = 0x004
    const val BIT_LEFT = 0x008
    const val BIT_SLIGHT_LEFT = 0x010
    const val BIT_SLIGHT_RIGHT = 0x020
    const val BIT_RIGHT = 0x040
    const val BIT_SHARP_RIGHT = 0x080
    const val BIT_REVERSE = 0x100
    const val BIT_MERGE_LEFT = 0x200
    const val BIT_MERGE_RIGHT = 0x400

    /**
     * Output order runs from left to right, whatever the bit order: sharp-left through
     * slight-left, then through, then the right turns, then reverse and the merges. Bits outside
     * the table are ignored. Example: 0x00A gives [LEFT, THROUGH].
     */
    fun actionsOf(mask: Int): List<LaneAction> {
        val out = ArrayList<LaneAction>(2)
        if (mask and BIT_SHARP_LEFT != 0) out += LaneAction.SHARP_LEFT
        if (mask and BIT_LEFT != 0) out += LaneAction.LEFT
        if (mask and BIT_SLIGHT_LEFT != 0) out += LaneAction.SLIGHT_LEFT
        if (mask and BIT_THROUGH != 0) out += LaneAction.THROUGH
        if (mask and BIT_SLIGHT_RIGHT != 0) out += LaneAction.SLIGHT_RIGHT
        if (mask and BIT_RIGHT != 0) out += LaneAction.RIGHT
        if (mask and BIT_SHARP_RIGHT != 0) out += LaneAction.SHARP_RIGHT
        if (mask and BIT_REVERSE != 0) out += LaneAction.REVERSE
        if (mask and BIT_MERGE_LEFT != 0) out += LaneAction.MERGE_LEFT
        if (mask and BIT_MERGE_RIGHT != 0) out += LaneAction.MERGE_RIGHT
        // A zero or unknown mask yields [NONE], so every lane still has one entry for the icon
        // row.
        if (out.isEmpty()) out += LaneAction.NONE
        return out
    }

    /** Decode each lane into its actions plus active/valid flags (missing flags count as false). */
    fun decode(lanes: List<Lane>): List<LaneCell> = lanes.map { lane ->
        LaneCell(actionsOf(lane.directions), active = (lane.active ?: 0) != 0, valid = (lane.valid ?: 0) != 0)
    }
}
