/*
 * Decodes a plain-text book, normalises its line endings and splits it into chapters, either at
 * recognised heading lines or into size-bounded chunks at line boundaries. Each chapter is a
 * half-open offset range into the single in-memory text. A prefix array of visible-character
 * counts (lengths of trimmed, non-blank lines) maps chapter indices to reading positions. open
 * builds all of this once and can reuse prefix counts from a cached BookIndex whose chapter
 * boundaries match; parseIndex emits the same boundary strings for that check. Nothing changes
 * after construction: chapter text and HTML are cut from the stored text on demand.
 */
package com.zentano.shuhe.format.txt

import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.BookMeta
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.format.BookIndex
import com.zentano.shuhe.format.BookSource
import com.zentano.shuhe.format.InternalLink
import com.zentano.shuhe.format.TextCharset
import java.io.File

/**
 * 朴素 TXT 的 [BookSource] 实现。全文读入内存，按章节标题分段。
 *
 * 约定：[chapterText] 返回 [visibleText]，即去掉每行的首尾空白、丢弃空行后直接拼接 ——
 * 而 [charCountBefore] 按 【行的 trim 后长度之和】 计，两者是同一基准，所以占比恒定。
 */
class TxtBookSource private constructor(
    private val file: File,
    private val fullText: String,
    override val meta: BookMeta,
    private val chapters: List<ChapterRange>,
    override val toc: List<TocEntry>,
    private val prefixCounts: IntArray,
) : BookSource {

    /**
     * Offsets run from start inclusive to end exclusive, and end is the next chapter's first line
     * start, so the range includes trailing newlines; title is the trimmed heading line, or null
     * for a preface or fallback chunk.
     */
    private data class ChapterRange(val title: String?, val start: Int, val end: Int)

    override val spineCount: Int get() = chapters.size
    /**
     * prefixCounts[i] is the visible length of chapters 0 until i, so its last entry is the whole
     * book.
     */
    override val totalCharCount: Int get() = if (prefixCounts.isEmpty()) 0 else prefixCounts.last()

    override fun charCountBefore(index: Int): Int {
        // Indices past the end clamp to the total: with 3 chapters the array has 4 entries, so
        // index 10 reads prefixCounts[3].
        val i = index.coerceIn(0, prefixCounts.size - 1)
        return prefixCounts.getOrElse(i) { 0 }
    }

    override fun chapterText(index: Int): String {
        val raw = rawChunk(index)
        if (raw.isEmpty()) return ""
        // 去掉每行首尾空白，与 [charCountBefore] 的计量基准保持一致。
        return visibleText(raw)
    }

    /**
     * The out-of-range check in rawChunk returns before chapters[index] is read, so a bad index
     * yields "" rather than throwing.
     */
    override fun chapterHtml(index: Int): String {
        val raw = rawChunk(index)
        if (raw.isEmpty()) return ""
        val title = chapters[index].title
        val lines = raw.split(Regex("\\r?\\n"))
        val sb = StringBuilder(raw.length + lines.size * 12)
        // 只有第一个非空行可能是标题
        var titlePrinted = title == null
        for (line in lines) {
            val t = line.trim()
            if (t.isEmpty()) continue
            // Only the first non-blank line can become an h2, and only when it equals the title;
            // because the title is the matched trimmed heading line, a headed chapter's first line
            // always matches.
            if (!titlePrinted && t == title) {
                sb.append("<h2 class=\"shuhe-ch-title\">").append(escape(t)).append("</h2>")
            } else {
                sb.append("<p>").append(escape(t)).append("</p>")
            }
            titlePrinted = true
        }
        return sb.toString()
    }

    /**
     * Slices the normalised full text with the stored offsets; an unknown index gives "".
     */
    private fun rawChunk(index: Int): String {
        val c = chapters.getOrNull(index) ?: return ""
        return fullText.substring(c.start, c.end)
    }

    override fun chapterTitle(index: Int): String? = chapters.getOrNull(index)?.title

    /**
     * These three return constants: the text has no base path, resource directory or resolvable
     * links.
     */
    override fun chapterBasePath(index: Int): String = ""

    override val resourceRoot: File? get() = null

    override fun resolveHref(href: String, fromSpineIndex: Int): InternalLink? = null

    /**
     * The "start-end" structure strings are what open compares against to decide whether the
     * cached prefixCounts still apply.
     */
    override fun parseIndex(): BookIndex = BookIndex(
        BookFormat.TXT.id,
        chapters.size,
        totalCharCount,
        prefixCounts,
        chapters.mapIndexedNotNull { i, c -> c.title?.let { i to it } }.toMap(),
        toc,
        chapters.map { "${it.start}-${it.end}" },
    )

    override fun close() = Unit

    /**
     * Escapes only &, < and > for text placed inside element content.
     */
    private fun escape(s: String): String = buildString(s.length + 8) {
        for (c in s) when (c) {
            '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;"); else -> append(c)
        }
    }

    companion object {
        /**
         * 常见 TXT 章节标题：第十二章/第1回、序章、楔子、引子、后记……
         * 只对较短的行（≤ 60 字符）尝试匹配。
         */
        private val HEADING_REGEX = Regex(
            "^\\s*(" +
                "第\\s*[0-9零一二三四五六七八九十百千万两]{1,10}\\s*[章节節回卷篇部集幕]" +
                "|[Cc]hapter\\s+[0-9IVXLCivxlc]{1,8}" +
                "|序[章言]|前言|序|楔子|引子|后记|後記|尾声|尾聲|终章|終章|番外" +
                ")" +
                "\\s*[：:、.．\\-—·]?\\s*(.{0,40})$"
        )

        /** 单段体量兜底：按此阈值上限切块（字符数）。 */
        private const val FALLBACK_CHUNK = 15_000
        /** 块内再大时我们强制在下一行边界切。 */
        private const val FALLBACK_CHUNK_HARD = 30_000

        fun open(
            bookFile: File,
            title: String = bookFile.nameWithoutExtension,
            cached: BookIndex? = null,
        ): TxtBookSource {
            // Normalisation must come before splitting, because lineStarts assumes exactly one
            // '\n' per line break.
            val text = normalise(TextCharset.decode(bookFile.readBytes()))
            val chapters = splitChapters(text)
            val structure = chapters.map { "${it.start}-${it.end}" }

            // The cache is reused only if format, chapter count, array length and every chapter
            // boundary match. Otherwise counts are rebuilt: visible lengths 5 and 7 give [0, 5,
            // 12].
            val prefix = cached
                ?.takeIf { it.format == BookFormat.TXT.id
                    && it.chapterCount == chapters.size
                    && it.prefixCounts.size == chapters.size + 1
                    && it.structure == structure }
                ?.prefixCounts
                ?: IntArray(chapters.size + 1).also { pc ->
                    chapters.forEachIndexed { i, c -> pc[i + 1] = pc[i] + visibleLength(text, c.start, c.end) }
                }

            val toc = chapters.mapIndexedNotNull { i, c ->
                c.title?.takeIf { it.isNotBlank() }?.let { TocEntry(i, it, null, 0) }
            }
            val meta = BookMeta(title, null, null, BookFormat.TXT, prefix.last(), chapters.size)
            return TxtBookSource(bookFile, text, meta, chapters, toc, prefix)
        }

        /**
         * 折叠一段原始文本为"可见文本"：每行去掉首尾空白，丢弃空行，其余直接拼接。
         * [charCountBefore] 在此基准上计量；chapterText 返回前先 [visibleText] 规整一遍。
         */
        private fun visibleText(raw: String): String {
            val sb = StringBuilder(raw.length)
            forEachTrimmedLine(raw, 0, raw.length) { a, b -> sb.append(raw, a, b) }
            return sb.toString()
        }

        private inline fun forEachTrimmedLine(text: String, from: Int, to: Int, action: (start: Int, end: Int) -> Unit) {
            var i = from
            // 对 i == to 仍要补一次 action —— 末行无换行符也要输出 trim 后的内容
            while (i <= to) {
                // When i equals to, the range is empty, so nothing is emitted. This covers text
                // ending in '\n' and an empty from..to span.
                val end = if (i == to) to else {
                    var j = i
                    while (j < to && text[j] != '\n') j++
                    j
                }
                var a = i
                var b = end
                while (a < b && text[a].isWhitespace()) a++
                while (b > a && text[b - 1].isWhitespace()) b--
                if (b > a) action(a, b)
                // Skips past the '\n'. After a final line with no newline, i becomes to + 1 and
                // the loop ends. Example: "  ab \n\n c" yields ranges for "ab" and "c", total
                // length 3.
                i = end + 1
            }
        }

        private fun normalise(raw: String): String {
            var s = raw
            // 去掉解码后残留的 BOM
            s = s.removePrefix("\uFEFF")
            // 只折 CRLF/CR，保留内部空格
            s = s.replace("\r\n", "\n").replace('\r', '\n')
            return s
        }

        private fun splitChapters(text: String): List<ChapterRange> {
            val lines = text.split('\n')
            val lineStarts = IntArray(lines.size)
            var pos = 0
            for (i in lines.indices) {
                lineStarts[i] = pos
                // The +1 accounts for the '\n' removed by split, so lineStarts are real offsets
                // into text.
                pos += lines[i].length + 1
            }
            val total = text.length

            val headings = ArrayList<Pair<Int, String>>()
            for (i in lines.indices) {
                val trimmed = lines[i].trim()
                // Lines longer than 60 characters after trimming are never headings, which keeps
                // long prose lines from matching.
                if (trimmed.isEmpty() || trimmed.length > 60) continue
                val m = HEADING_REGEX.matchEntire(trimmed) ?: continue
                headings += i to m.value.trim()
            }

            // Fewer than two headings, or a first heading past the midpoint, is treated as
            // unstructured text and chunked by size.
            if (headings.size < 2) return fallbackChunks(lines, lineStarts, total)
            val firstHeadingStart = lineStarts[headings.first().first]
            if (firstHeadingStart > total * 0.5f) return fallbackChunks(lines, lineStarts, total)

            val out = ArrayList<ChapterRange>()
            // Text before the first heading becomes an untitled chapter only if it has non-blank
            // content. Headings at offsets 120 and 5000 in 9000 characters give [0,120),
            // [120,5000) and [5000,9000).
            if (firstHeadingStart > 0) {
                val raw = text.substring(0, firstHeadingStart)
                if (raw.trim().isNotEmpty()) out += ChapterRange(title = null, start = 0, end = firstHeadingStart)
            }
            for ((idx, head) in headings.withIndex()) {
                val (lineIdx, label) = head
                val start = lineStarts[lineIdx]
                val next = headings.getOrNull(idx + 1)
                val end = next?.let { lineStarts[it.first] } ?: total
                if (end > start) out += ChapterRange(title = label, start = start, end = end)
            }
            return out
        }

        private fun fallbackChunks(lines: List<String>, lineStarts: IntArray, total: Int): List<ChapterRange> {
            // Empty text still yields one empty chapter, so spineCount is 1 and prefixCounts has
            // two zeros.
            if (total == 0) return listOf(ChapterRange(title = null, start = 0, end = 0))
            val out = ArrayList<ChapterRange>()
            var chunkStart = 0
            for (i in lines.indices) {
                val start = lineStarts[i]
                // size is the distance from the current chunk start to this line's start, so cuts
                // always fall on line starts.
                val size = start - chunkStart
                // 达到阈值后优先在空行处切（段落边界），超过硬上限则直接切
                if (size >= FALLBACK_CHUNK && (lines[i].isBlank() || size >= FALLBACK_CHUNK_HARD)) {
                    if (start > chunkStart) out += ChapterRange(title = null, start = chunkStart, end = start)
                    chunkStart = start
                }
            }
            // The remainder after the last cut becomes the final chunk.
            if (chunkStart < total) out += ChapterRange(title = null, start = chunkStart, end = total)
            return out.ifEmpty { listOf(ChapterRange(title = null, start = 0, end = total)) }
        }

        /** 计算 [from, to) 内 【原始行 trim 后长度之和】。和 [visibleText].length 一致。 */
        private fun visibleLength(text: String, from: Int, to: Int): Int {
            // Must use the same trimming as visibleText so that prefix counts match chapterText
            // lengths.
            var n = 0
            forEachTrimmedLine(text, from, to) { a, b -> n += b - a }
            return n
        }
    }
}
