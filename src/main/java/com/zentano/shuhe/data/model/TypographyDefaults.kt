/*
 * Derives starting typography from the device. E-ink gets bold, larger text, and a smallest width
 * of 600dp or more widens the horizontal margin.
 */
package com.zentano.shuhe.data.model

object TypographyDefaults {
    fun forDevice(eink: Boolean, smallestWidthDp: Int): TypographyPrefs {
        val base = TypographyPrefs.DEFAULT

        return base.copy(
            fontSize = when {
                eink && smallestWidthDp >= 600 -> 24
                eink -> 22
                else -> 20
            },
            marginHorizontal = if (smallestWidthDp >= 600) 32 else 20,
            bold = eink,
        )
    }
}
