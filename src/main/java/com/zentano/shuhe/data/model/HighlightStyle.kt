/*
 * Enumerates highlight line styles keyed by a stored id. Lookups by id fall back to SOLID when the
 * id is null or unknown.
 */
package com.zentano.shuhe.data.model

/**
 * 划线笔触线型（solid / wavy / dashed / dotted）。
 */
enum class HighlightStyle(val id: String, val label: String) {
    SOLID("solid", "直线"),
    WAVY("wavy", "波浪"),
    DASHED("dashed", "虚线"),
    DOTTED("dotted", "点线"),
    ;

    companion object {
        val DEFAULT = SOLID

        /**
         * Null or unmatched ids, such as "zigzag", return DEFAULT instead of throwing.
         */
        fun fromId(id: String?): HighlightStyle =
            entries.firstOrNull { it.id == id } ?: DEFAULT

        /** 按旧的划线颜色推出对应线型。 */
        fun legacyStyleForColor(colorId: String): HighlightStyle = when (colorId) {
            "green" -> DASHED
            "blue", "purple" -> DOTTED
            else -> SOLID
        }
    }
}
