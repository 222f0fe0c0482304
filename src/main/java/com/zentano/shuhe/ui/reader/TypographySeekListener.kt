/*
 * Handles the font-size seek bar. Every progress change updates the thumb label. User changes also
 * write the new size into the shared prefs reference and reapply typography.
 */
package com.zentano.shuhe.ui.reader

import android.widget.SeekBar
import com.zentano.shuhe.data.model.TypographyPrefs
import com.zentano.shuhe.ui.widget.ValueThumbDrawable
import kotlin.jvm.internal.Ref

internal class TypographySeekListener(
    private val sizeThumb: ValueThumbDrawable,
    private val prefs: Ref.ObjectRef<TypographyPrefs>,
    private val activity: ReaderActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Progress 0 maps to the smallest font size, 12.
        val v = TypographyPrefs.FONT_SIZE_MIN + progress
        sizeThumb.value = v.toString()
        if (fromUser) {
            // Writing through the ObjectRef keeps the caller's captured prefs current, so later
            // edits copy from this size.
            prefs.element = prefs.element.copy(fontSize = v)
            activity.applyTypography(prefs.element)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
