/*
 * Checks whether a selected offset range collides with stored highlights. requireAvailable first
 * drops the highlight whose id equals excludingId, then asks find, which returns the first
 * highlight in list order that is not deleted, is in the same chapter and intersects the range.
 */
package com.zentano.shuhe.ui.highlight

import com.zentano.shuhe.data.db.HighlightEntity

/**
 * 判断一段连续偏移（即「一次选择」）是否与已有划线重叠。
 *
 * 只讨论同一章内的重叠。端点相接不算重叠：
 * 「abc」与「c」并排刚好拿得下。已删除的划线不参与判断。
 */
object HighlightOverlap {

    class Rejected : IllegalStateException("所选范围与已有划线重叠")

    /** 重叠时抛 [Rejected]。[excludingId] 是要忽略的那一条。 */
    fun requireAvailable(
        highlights: List<HighlightEntity>,
        chapter: Int,
        start: Int,
        end: Int,
        excludingId: Long? = null
    ) {
        val candidates = highlights.filter { excludingId == null || it.id != excludingId }
        if (find(candidates, chapter, start, end) != null) throw Rejected()
    }

    fun find(
        highlights: List<HighlightEntity>,
        chapter: Int,
        start: Int,
        end: Int
    ): HighlightEntity? {
        // An empty or reversed range never matches, so requireAvailable accepts it.
        if (end <= start) return null
        // This is a half-open test: an existing 2..5 against a selection 5..7 gives 2 < 7 but 5 >
        // 5 is false, so there is no match.
        return highlights.firstOrNull {
            it.deletedAt == null &&
                it.spineIndex == chapter &&
                it.startOffset < end &&
                it.endOffset > start
        }
    }
}
