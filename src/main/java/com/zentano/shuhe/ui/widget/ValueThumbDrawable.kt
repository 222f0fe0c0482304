/*
 * Draws a slider thumb in three layers: a radial shadow filling the bounds, a solid core circle on
 * top of it, and a text label centred in the core. Setting value redraws only when the text
 * changes. setAlpha and setColorFilter take effect on the next draw of all three layers.
 */
package com.zentano.shuhe.ui.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint

/** A seek thumb: a soft-shadowed circle with the current [value] drawn in its centre. */
class ValueThumbDrawable(
    private val density: Float,
    private val circleColor: Int,
    private val textColor: Int,
    private val shadowColor: Int,
    private val textSizeSp: Float,
    private val coreDiameterDp: Float = 34f,
    private val shadowPadDp: Float = 5f,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var thumbAlpha = 255
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }

    var value: String = ""
        set(newValue) {
            if (field == newValue) return
            field = newValue
            invalidateSelf()
        }

    /**
     * The core diameter plus shadow padding on both sides: at density 2 the defaults give (34 +
     * 10) * 2 = 88 px, and the height matches.
     */
    override fun getIntrinsicWidth(): Int = ((coreDiameterDp + shadowPadDp * 2) * density).toInt()
    override fun getIntrinsicHeight(): Int = intrinsicWidth

    override fun draw(canvas: Canvas) {
        val r = bounds
        if (r.isEmpty) return
        val cx = r.exactCenterX()
        val cy = r.exactCenterY()
        val outerRadius = r.width() / 2f
        // Both radii come from the width only; with 88 px bounds at density 2 the shadow has
        // radius 44 and the core 34, and the core shrinks to the outer radius in smaller bounds.
        val coreRadius = minOf(outerRadius, coreDiameterDp / 2f * density)

        // Rebuilt on each draw because its centre and radius follow the bounds; it fades from
        // shadowColor at the centre to transparent at the edge, so only the ring outside the core
        // shows.
        paint.shader = RadialGradient(
            cx,
            cy,
            outerRadius,
            shadowColor,
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
        paint.alpha = thumbAlpha
        canvas.drawCircle(cx, cy, outerRadius, paint)

        // The shader is cleared so the core is painted with the solid colour.
        paint.shader = null
        paint.color = circleColor
        paint.alpha = Color.alpha(circleColor) * thumbAlpha / 255
        canvas.drawCircle(cx, cy, coreRadius, paint)

        if (value.isEmpty()) return
        textPaint.color = textColor
        textPaint.alpha = Color.alpha(textColor) * thumbAlpha / 255
        textPaint.textSize = textSizeSp * density
        // Moves the baseline by half of ascent plus descent to centre the glyphs vertically:
        // ascent -20 and descent 5 put the baseline 7.5 px below cy.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(value, cx, baseline, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        // Applied in draw, after each colour is set.
        thumbAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSLUCENT"))
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
