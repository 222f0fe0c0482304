/*
 * Maps numeric highlight color and style codes to names. Null, 1 and unknown codes become yellow
 * and solid.
 */
package com.zentano.shuhe.sync

object CoReadingWireStyle {
    fun color(wire: Int?): String = when (wire) {
        2 -> "green"
        3 -> "blue"
        4 -> "pink"
        5 -> "red"
        6 -> "purple"
        else -> "yellow"
    }

    fun style(wire: Int?): String = when (wire) {
        2 -> "wavy"
        3 -> "dashed"
        4 -> "dotted"
        else -> "solid"
    }
}
