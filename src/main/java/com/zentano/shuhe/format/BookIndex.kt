/*
 * Records the shape of one book parse: its format, chapter and character counts, per-chapter
 * character prefix sums, titles, table of contents and body structure. reusableFor checks
 * compatibility with a candidate, and sameAs checks full content equality.
 */
package com.zentano.shuhe.format

import com.zentano.shuhe.data.model.TocEntry

/**
 * 一次书解析的形态——格式、章数、字符数、每章字符前缀和、书级 titles、目录与正文结构序列。
 *
 * [reusableFor] 判断已有索引能否复用（格式、章数、前缀和长度与结构序列一致）；
 * [sameAs] 按内容比较全部字段，数组用 [IntArray.contentEquals]。
 */
data class BookIndex(
    val format: String,
    val chapterCount: Int,
    val charCount: Int,
    val prefixCounts: IntArray,
    val titles: Map<Int, String>,
    val toc: List<TocEntry>,
    /** 正文章节结构序列。 */
    val structure: List<String>,
) {
    /**
     * Only format, chapter count and structure are compared with the candidate, plus a size check
     * on this index's own prefix array. For example, three chapters need four prefix entries, or
     * the result is false.
     */
    fun reusableFor(candidate: BookIndex): Boolean =
        format == candidate.format &&
            chapterCount == candidate.chapterCount &&
            prefixCounts.size == chapterCount + 1 &&
            structure == candidate.structure

    /**
     * The prefix array is compared with contentEquals because a data class's generated equals
     * compares arrays by reference.
     */
    fun sameAs(other: BookIndex?): Boolean =
        other != null &&
            format == other.format &&
            chapterCount == other.chapterCount &&
            charCount == other.charCount &&
            prefixCounts.contentEquals(other.prefixCounts) &&
            titles == other.titles &&
            toc == other.toc &&
            structure == other.structure

    companion object {
        /** 索引格式版本号。 */
        const val VERSION: Int = 3
    }
}
