/*
 * Maps integer SeekBar progress to a float setting, always updates the label, and reports only
 * changes made by the user.
 */
package com.zentano.shuhe.ui.reader

import android.widget.SeekBar
import com.zentano.shuhe.databinding.ViewSettingSliderBinding

/** 拖动滑杆：折算真实值、刷新数值标签；[fromUser] 区分用户拖动与程序回填，回填不写回。 */
public class ReaderActivitySliderListener(private val min: Float, private val step: Float, private val row: ViewSettingSliderBinding, private val format: (Float) -> String, private val onChange: (Float) -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
        // For example, min=0.5, step=0.1 and progress=3 give 0.8.
        val v = min + progress * step
        row.value.text = format(v)
        if (fromUser) onChange(v)
    }
    /**
     * Touch tracking needs no handling, because every value arrives through onProgressChanged.
     */
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) {}
}
