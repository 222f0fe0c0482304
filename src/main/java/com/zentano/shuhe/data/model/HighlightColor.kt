/*
 * Defines six fixed highlight colors, each with a label, a marker letter, an opaque underline
 * color and a translucent fill as ARGB ints; unknown or null ids resolve to yellow.
 */
package com.zentano.shuhe.data.model

import android.graphics.Color

/** 固定 6 色高亮（黄/绿/蓝/粉/红/紫） */
enum class HighlightColor(
    val id: String,
    val label: String,   // 中文名
    val letter: String,  // 标记字母
    val line: Int,       // 下划线色
    val fill: Int        // 半透明填充（约 30% 不透明度）
) {
    /**
     * The fill alpha 0x4D is 77 of 255, which is about 30% opacity.
     */
    YELLOW("yellow", "黄", "Y", Color.parseColor("#E8B200"), 0x4DF2C94C),
    GREEN("green", "绿", "G", Color.parseColor("#4E9A3D"), 0x4D8BC34A),
    BLUE("blue", "蓝", "B", Color.parseColor("#2F75B5"), 0x4D64B5F6),
    PINK("pink", "粉", "P", Color.parseColor("#C2417B"), 0x4DF48FB1),
    RED("red", "红", "R", Color.parseColor("#C0392B"), 0x4DE57373),
    PURPLE("purple", "紫", "V", Color.parseColor("#6C4BA6"), 0x4D9575CD);

    companion object {
        val DEFAULT = YELLOW
        fun fromId(id: String?): HighlightColor = entries.find { it.id == id } ?: DEFAULT
    }
}
