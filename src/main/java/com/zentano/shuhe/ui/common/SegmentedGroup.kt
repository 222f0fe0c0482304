package com.zentano.shuhe.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.chip.Chip
import com.zentano.shuhe.R

/**
 * Segmented control built from the [Chip]s inside its child groups. A thumb view
 * (`R.id.segmentThumb`) is slid behind the checked chip.
 */
class SegmentedGroup
/**
 * Generates the one-, two- and three-argument constructors that XML inflation needs.
 */
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private var thumb: View? = null
    private val options = mutableListOf<Chip>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        thumb = findViewById(R.id.segmentThumb)
        // Only Chips that are direct children of a direct ViewGroup child are collected. Their
        // order sets each segment's index.
        forEachChip { chip ->
            options += chip
            chip.setOnCheckedChangeListener { _, _ -> updateThumb() }
        }
        // Repositions only when the size changes; a move at the same size keeps the thumb's
        // offsets valid.
        addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) updateThumb()
        }
        // Before the first layout, width is 0 and this returns early; the layout listener then
        // places the thumb.
        updateThumb()
    }

    private fun forEachChip(action: (Chip) -> Unit) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is ViewGroup) {
                for (j in 0 until child.childCount) {
                    val grandChild = child.getChildAt(j)
                    if (grandChild is Chip) action(grandChild)
                }
            }
        }
    }

    /**
     * Slides the thumb behind the checked segment. Compares the current thumb
     * [LayoutParams] width/leftMargin/height with the target and only writes them
     * when they actually differ, so tapping the same chip again doesn't request
     * a redundant layout.
     */
    fun updateThumb() {
        val currentThumb = thumb ?: return
        val firstChip = options.firstOrNull()
        val chipHeight = firstChip?.height ?: 0
        val availableWidth = width - paddingLeft - paddingRight
        // With no chips, chipHeight is 0, so the division below never divides by zero.
        if (availableWidth <= 0 || chipHeight <= 0) return
        // Integer division drops the remainder: 301px over 3 chips gives 100px segments, leaving
        // 1px unused on the right.
        val segmentWidth = availableWidth / options.size
        // With no chip checked, the thumb sits on the first segment.
        val checkedIndex = options.indexOfFirst { it.isChecked }.coerceAtLeast(0)
        val targetLeft = paddingLeft + checkedIndex * segmentWidth
        // The thumb must be a direct child of this FrameLayout for this cast to hold.
        val targetLp = currentThumb.layoutParams as LayoutParams
        val needsLpUpdate =
            targetLp.width != segmentWidth ||
                targetLp.leftMargin != targetLeft - paddingLeft ||
                targetLp.height != chipHeight
        if (needsLpUpdate) {
            targetLp.width = segmentWidth
            // FrameLayout adds paddingLeft itself, so the margin is only the segment offset:
            // padding 8, segment 100, index 2 gives margin 200 and left 208.
            targetLp.leftMargin = targetLeft - paddingLeft
            targetLp.height = chipHeight
            currentThumb.layoutParams = targetLp
        }
        // Position the thumb directly so it moves right away; skip this when its
        // bounds already match the target.
        if (currentThumb.left != targetLeft ||
            currentThumb.width != segmentWidth ||
            currentThumb.height != chipHeight
        ) {
            // Measured at exactly the target size before layout, so the drawn bounds match what
            // the layout params request.
            currentThumb.measure(
                MeasureSpec.makeMeasureSpec(segmentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(chipHeight, MeasureSpec.EXACTLY),
            )
            currentThumb.layout(targetLeft, paddingTop, targetLeft + segmentWidth, paddingTop + chipHeight)
        }
    }
}
