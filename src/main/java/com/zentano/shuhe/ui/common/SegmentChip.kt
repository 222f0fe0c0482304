package com.zentano.shuhe.ui.common

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.R as MaterialR
import com.google.android.material.chip.Chip

/**
 * One checkable segment of a [SegmentedGroup] (style `Widget.Shuhe.SegmentChip`); the group
 * slides its thumb behind the checked one.
 */
class SegmentChip
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = MaterialR.attr.chipStyle,
) : Chip(context, attrs, defStyleAttr)
