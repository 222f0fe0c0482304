package com.zentano.shuhe.format

import com.zentano.shuhe.data.model.BookMeta
import com.zentano.shuhe.data.model.TocEntry
import java.io.Closeable
import java.io.File

/**
 * 解析好的书的统一抽象，EPUB / TXT 等具体格式各自实现。
 * 正文按章给出，字数统计以此为粒度。
 */
interface BookSource : Closeable {
    val meta: BookMeta
    val toc: List<TocEntry>
    val spineCount: Int

    /** 封面路径；默认没有封面。 */
    val coverPath: String? get() = null

    /** 正文加载器的本地资源根目录。 */
    val resourceRoot: File?

    /** 第 [index] 项的纯文本（供搜索 / 字数统计）。 */
    fun chapterText(index: Int): String

    /** 第 [index] 项的展示标题。 */
    fun chapterTitle(index: Int): String?

    /** 第 [index] 项的 HTML 正文（不含外层壳）。 */
    fun chapterHtml(index: Int): String

    /** 第 [index] 项解析正文时使用的本地上下文文档基础路径。 */
    fun chapterBasePath(index: Int): String

    /** 前 [index] 项的累计字数（全书进度 = (前项累计 + 项内偏移) / 总字数）。 */
    fun charCountBefore(index: Int): Int

    val totalCharCount: Int

    /** 把章内字符偏移换算成全书进度（0..1）；总字数为 0 时返回 0。 */
    fun percentAt(
        spineIndex: Int,
        charOffset: Int,
    ): Float {
        val total = totalCharCount
        if (total <= 0) return 0f
        // Widening to Long keeps the sum from overflowing Int. Offsets before the start or past
        // the end are clamped into 0..1. For example, 900 chars before, offset 100, total 2000
        // gives 0.5.
        return ((charCountBefore(spineIndex).toLong() + charOffset) / total.toFloat()).coerceIn(0f, 1f)
    }

    /** 章节感知的一次性索引：一趟取得目录、每章字数前缀和与结构（见 [BookIndex]）。 */
    fun parseIndex(): BookIndex

    /** 把章内 href 解析成站内位置；不能解析时返回 null。 */
    fun resolveHref(
        href: String,
        fromSpineIndex: Int,
    ): InternalLink?

    /** 把文档相对路径映射到当前书的 spine 项；不能映射时返回 null。 */
    fun spineIndexForRootPath(rootPath: String): Int? = null
}
