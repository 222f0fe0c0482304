/*
 * Caps a ScrollView's measured height: onMeasure rewrites the parent's height spec so ScrollView
 * measures against at most maxHeightPx, so short content keeps its own height and taller content
 * scrolls within the cap.
 */
package com.zentano.shuhe.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import kotlin.math.min

/**
 * A ScrollView that never measures taller than [maxHeightPx]: short content keeps
 * its own height, longer content scrolls.
 */
class BoundedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.scrollViewStyle,
) : ScrollView(context, attrs, defStyleAttr) {
    /**
     * Int.MAX_VALUE means no cap; the setter clamps negatives to 0 and requests a new layout.
     */
    var maxHeightPx: Int = Int.MAX_VALUE
        set(value) {
            field = value.coerceAtLeast(0)
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val specHeight = if (mode == MeasureSpec.UNSPECIFIED) {
            maxHeightPx
        } else {
            min(MeasureSpec.getSize(heightMeasureSpec), maxHeightPx)
        }
        super.onMeasure(
            widthMeasureSpec,
            if (maxHeightPx == Int.MAX_VALUE) {
                heightMeasureSpec
            } else {
                // EXACTLY stays EXACTLY and anything else becomes AT_MOST: a parent's AT_MOST 800
                // with a cap of 500 becomes AT_MOST 500, and UNSPECIFIED also becomes AT_MOST 500.
                MeasureSpec.makeMeasureSpec(specHeight, if (mode == MeasureSpec.EXACTLY) MeasureSpec.EXACTLY else MeasureSpec.AT_MOST)
            },
        )
    }
}
