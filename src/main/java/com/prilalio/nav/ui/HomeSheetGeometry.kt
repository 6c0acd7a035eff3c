package com.prilalio.nav.ui

/**
 * Pure geometry for the HOME bottom panel's collapsed peek, kept
 * free of Compose so it is unit-testable.
 *
 * [collapsedTranslationY] is how far the sheet is shifted down so only the
 * peek remains visible: zero when the peek is at least as tall as the sheet.
 */
object HomeSheetGeometry {
    /**
     * For example, a 600 px sheet with a 200 px peek shifts 400 px. A 700 px peek shifts 0.
     */
    fun collapsedTranslationY(sheetHeightPx: Int, peekPx: Int): Int =
        (sheetHeightPx - peekPx).coerceAtLeast(0)

    /**
     * A peek taller than the sheet is capped at the sheet height.
     */
    fun visiblePeekPx(sheetHeightPx: Int, peekPx: Int): Int =
        minOf(sheetHeightPx, peekPx).coerceAtLeast(0)

    fun isPeekOnScreen(
        sheetHeightPx: Int,
        peekPx: Int,
        anchorBottomPx: Int,
        screenHeightPx: Int,
    ): Boolean {
        if (sheetHeightPx <= 0 || screenHeightPx <= 0) return false
        val visiblePeek = visiblePeekPx(sheetHeightPx, peekPx)
        if (visiblePeek <= 0) return false
        // Top edge of the visible peek, measured up from the anchor's bottom.
        val visibleTop = anchorBottomPx - visiblePeek
        // A top edge equal to the screen height shows nothing, hence the strict less-than.
        return visibleTop >= 0 && visibleTop < screenHeightPx
    }
}
