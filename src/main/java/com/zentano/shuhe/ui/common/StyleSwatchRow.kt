package com.zentano.shuhe.ui.common

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.google.android.material.color.MaterialColors
import com.zentano.shuhe.R
import com.zentano.shuhe.data.model.HighlightStyle
import com.zentano.shuhe.databinding.ItemStyleSwatchBinding

/**
 * Shared line-style picker: one line icon per [HighlightStyle] in a horizontal scroll. Mirrors
 * [ColorSwatchRow]: owns its swatch views and the current [picked] style; tapping one selects it,
 * repaints, and reports it through [onPick] (default no-op). Embed [view] in a host; the row's
 * minimum width makes it scroll when the host is narrower.
 *
 * Each swatch shows the [HighlightIcons.iconFor] icon, tinted with [R.attr.shuhe_ink] through a
 * color filter and dimmed by alpha when not picked.
 */
class StyleSwatchRow(
    private val context: Context,
    initial: HighlightStyle,
    private val onPick: (HighlightStyle) -> Unit = {},
) {
    /** The horizontal scroll wrapper — the single view a host embeds. */
    val view: View
    private val row: LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // Same rule as the color row: with N styles the row is at least N × 48dp plus 24dp;
            // four styles give 216dp.
            minimumWidth = dp(HighlightStyle.entries.size * 48 + 24)
        }

    // Declared after row so row exists as the inflate parent; swatch order follows
    // HighlightStyle.entries.
    private val swatches: List<Pair<ItemStyleSwatchBinding, HighlightStyle>> =
        HighlightStyle.entries.map { style ->
            val binding = ItemStyleSwatchBinding.inflate(LayoutInflater.from(context), row, false)
            binding.shapeIcon.setImageResource(HighlightIcons.iconFor(style))
            // The ink color is resolved once from binding.root's theme, so an existing row keeps
            // the color it was built with.
            binding.shapeIcon.setColorFilter(MaterialColors.getColor(binding.root, R.attr.shuhe_ink))
            binding.root.contentDescription = style.label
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
            binding to style
        }

    /** The currently picked line style. */
    var picked: HighlightStyle = initial
        private set

    // Property initializers have already run, so row, swatches and picked are set before paint.
    init {
        val scroll =
            HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                // If the host is wider than the minimum, the row fills it and the weighted
                // wrappers share the slack.
                isFillViewport = true
                addView(
                    row,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }
        view = scroll
        // Listeners are attached only after every swatch exists.
        for ((binding, style) in swatches) {
            binding.root.setOnClickListener { select(style) }
        }
        paint()
    }

    /** Selects [style], repaints the swatches, then reports it through [onPick]. */
    fun select(style: HighlightStyle) {
        // picked is updated before paint and onPick runs last. Selecting the already-picked style
        // still reports it.
        picked = style
        paint()
        onPick(style)
    }

    /** Repaints picked/unpicked swatches. */
    private fun paint() {
        for ((binding, style) in swatches) {
            val selected = style == picked
            // Picked = full opacity and selected state; unpicked dimmed.
            binding.shapeIcon.alpha = if (selected) 1f else DIM_ALPHA
            binding.root.isSelected = selected
        }
    }

    // Truncates toward zero: 48dp at density 2.625 gives 126px.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        /** Icon alpha of unpicked swatches. */
        const val DIM_ALPHA: Float = 0.72f
    }
}
