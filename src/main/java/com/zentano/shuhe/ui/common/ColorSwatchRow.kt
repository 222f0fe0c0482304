package com.zentano.shuhe.ui.common

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.zentano.shuhe.data.model.HighlightColor
import com.zentano.shuhe.databinding.ItemColorSwatchBinding

/**
 * Shared color picker: one letter swatch per [HighlightColor] in a horizontal scroll. Owns its
 * swatch views and the current [picked] color; tapping a swatch selects it, repaints, and reports
 * it through [onPick] (default no-op). Embed [view] in a host; the row's minimum width (48dp per
 * swatch plus 12dp padding on each side) makes it scroll when the host is narrower.
 */
class ColorSwatchRow(
    private val context: Context,
    initial: HighlightColor,
    private val onPick: (HighlightColor) -> Unit = {},
) {
    /** The horizontal scroll wrapper — the single view a host embeds. */
    val view: View

    /** The raw swatch row. Its minimum width guarantees scrolling when the host is narrow. */
    private val row: LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // With N colors the row is at least N × 48dp plus 24dp of side padding; six colors
            // give 312dp, so a narrower host scrolls.
            minimumWidth = dp(HighlightColor.entries.size * 48 + 24)
        }

    // Declared after row so row already exists as the inflate parent here; swatches and row
    // children follow HighlightColor.entries order.
    private val swatches: List<Pair<ItemColorSwatchBinding, HighlightColor>> =
        HighlightColor.entries.map { color ->
            val binding = ItemColorSwatchBinding.inflate(LayoutInflater.from(context), row, false)
            // Forcing the top byte to 0xFF makes every fill opaque (0x00FFEE58 becomes
            // 0xFFFFEE58), so only the drawable alpha set in paint decides how faded a swatch
            // looks.
            binding.swatch.setBackgroundColor(color.fill or 0xFF000000.toInt())
            binding.swatch.text = color.letter
            binding.root.contentDescription = color.label
            // A FrameLayout wrapper holds binding.root at a 48dp touch target; 0 width with
            // weight 1 makes the wrappers take equal shares of the row's free width.
            val wrapper = FrameLayout(context)
            wrapper.addView(
                binding.root,
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
            )
            row.addView(
                wrapper,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            binding to color
        }

    /** The currently picked color. */
    var picked: HighlightColor = initial
        private set

    // Runs after the property initializers above, so row, swatches and picked (still initial) are
    // all set before paint.
    init {
        val scroll =
            HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                // When the host is wider than the row, the row is stretched to the viewport and
                // the weighted wrappers split the extra width.
                isFillViewport = true
                // The row wraps its content; it never gets narrower than its minimumWidth, so
                // the host scrolls instead of squeezing the swatches.
                addView(
                    row,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }
        view = scroll
        for ((binding, color) in swatches) {
            binding.root.setOnClickListener { select(color) }
        }
        paint()
    }

    /** Selects [color], repaints the swatches, then reports it through [onPick]. */
    fun select(color: HighlightColor) {
        // picked is set before paint so the repaint marks the new color, and onPick runs last.
        // Reselecting the current color still repaints and reports it.
        picked = color
        paint()
        onPick(color)
    }

    /** Repaints picked/unpicked swatches. */
    private fun paint() {
        for ((binding, color) in swatches) {
            val selected = color == picked
            // Picked = full opacity and selected state; unpicked slightly muted.
            binding.swatch.background.alpha = (if (selected) 255 else 140)
            binding.root.isSelected = selected
        }
    }

    // Truncates toward zero: 48dp at density 2.625 gives 126px.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        /** Alpha of unpicked swatches, as a fraction. */
        const val DIM_ALPHA: Float = 0.55f
    }
}
