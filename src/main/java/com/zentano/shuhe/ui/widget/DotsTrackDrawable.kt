/*
 * Draws a horizontal rounded bar centred vertically in its bounds, with a row of small dots spread
 * evenly along it. One paint is reused for the bar and the dots, and setAlpha scales both colours
 * at draw time.
 */
package com.zentano.shuhe.ui.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A rounded rail with [dotCount] evenly spaced dots.
 */
class DotsTrackDrawable(
    private val trackColor: Int,
    private val dotColor: Int,
    private val trackHeightPx: Float,
    private val density: Float,
    private val dotCount: Int = 7,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var trackAlpha = 255

    override fun draw(canvas: Canvas) {
        val r = bounds
        if (r.isEmpty) return
        val h = minOf(trackHeightPx, r.height().toFloat())
        val cy = r.exactCenterY()
        val radius = h / 2f

        paint.color = trackColor
        // Multiplies the colour's own alpha by the value from setAlpha: 200 and 128 give
        // 200*128/255 = 100.
        paint.alpha = Color.alpha(trackColor) * trackAlpha / 255
        rect.set(r.left.toFloat(), cy - radius, r.right.toFloat(), cy + radius)
        canvas.drawRoundRect(rect, radius, radius, paint)

        val endPadding = h
        // Dots are inset by the bar height at each end so they clear the rounded caps; span is
        // never below 1.
        val span = (r.width() - endPadding * 2f).coerceAtLeast(1f)
        val dotR = 2f * density
        paint.color = dotColor
        paint.alpha = Color.alpha(dotColor) * trackAlpha / 255
        // At least 1, so a single dot avoids dividing by zero and sits at the left inset; with
        // width 300, h 10 and 7 dots, the dots fall every 280/6 ≈ 46.7 px starting at x 10.
        val divisions = (dotCount - 1).coerceAtLeast(1)
        repeat(dotCount) { i ->
            val x = r.left + endPadding + span * i / divisions
            canvas.drawCircle(x, r.exactCenterY(), dotR, paint)
        }
    }

    override fun setAlpha(alpha: Int) { trackAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSLUCENT"))
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
