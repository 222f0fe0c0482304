/*
 * Opens a MOBI or AZW3 book through PdbFile and the Mobi helpers, then serves its text one chapter
 * at a time. open() picks a text section, trims the text, writes image records into workDir/media,
 * splits the bytes into chapter ranges and sums per-chapter character counts into prefixCounts. It
 * then builds the meta and the TOC. When a BookIndex from an earlier parseIndex() passes its
 * checks, its chapter ranges, counts and titles are reused. The instance decodes chapters lazily
 * through Builder and keeps a small LRU cache of HTML and of plain text. The hrefs that Builder
 * writes as mobi-<n> are the only ones resolveHref accepts.
 */
package com.zentano.shuhe.format.mobi

import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.BookMeta
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.format.BookIndex
import com.zentano.shuhe.format.BookSource
import com.zentano.shuhe.format.HtmlCleaner
import com.zentano.shuhe.format.InternalLink
import org.jsoup.Jsoup
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * MOBI / AZW3 → 统一内容模型的适配器。
 *
 * 这两种格式在文本层面是同一类东西：一段拼起来的 HTML（可带 Kindle 标记），
 * 外加一组嵌在 PDB 记录里的图片。所以它们共用本类（见 [Section]）。
 *
 * ## 章节边界
 *
 * 能切的只有这些：
 * 1. `<?xml` 或 `<html` 的重复出现——合订本里每篇一个头；
 * 2. `<mbp:pagebreak`——Kindle 自己的换页指令；
 * 3. `<a filepos=NNN>` 的目标偏移——MOBI 的目录表；
 * 4. 文档里出现的 `<h1>`~`<h6>` 起始标签。
 *
 * 这里逐一尝试，采用第一个可用的；都不行才退化为固定分块。
 *
 * ## 内部链接 `filepos`
 *
 * HTML 里的 `<a filepos=12345>` 是全文字节偏移，而不是章号。要变成
 * [BookSource.resolveHref] 能吃的 href，就要把偏移映射到它落在哪一章里，写成
 * `mobi-<章号>`。
 */
class MobiBookSource private constructor(
    override val resourceRoot: File,
    private val text: ByteArray,
    private val charset: Charset,
    private val chapters: List<IntRange>,   // 章在 text 里的字节区间（闭区间）
    private val imageBase: Int,
    private val imageFiles: Map<Int, String>,   // 记录号 → resourceRoot 下的相对路径
    override val meta: BookMeta,
    override val toc: List<TocEntry>,
    override val coverPath: String?,
    private val titles: Map<Int, String>,
    private val prefixCounts: IntArray,     // [i] = 前 i 章合计
) : BookSource {

    /**
     * Built from the same text, ranges and image map that open() used while counting characters,
     * so the HTML served here is the HTML that was measured.
     */
    private val builder = Builder(text, charset, imageBase, imageFiles, chapters)
    /**
     * The third constructor argument makes this map access-ordered: each get or put moves the key
     * to the end, so iteration starts at the least recently used entry, which putCached relies on.
     */
    private val htmlCache = LinkedHashMap<Int, String>(4, 0.75f, true)
    private val textCache = LinkedHashMap<Int, String>(4, 0.75f, true)

    override val spineCount: Int get() = chapters.size

    /**
     * prefixCounts holds chapterCount + 1 sums and its last entry is the whole book; an empty
     * array gives 0.
     */
    override val totalCharCount: Int get() = prefixCounts.lastOrNull() ?: 0

    /**
     * The index is clamped instead of checked. With 3 chapters and prefixCounts [0,120,120,420],
     * index 3 or 10 gives 420 and -1 gives 0.
     */
    override fun charCountBefore(index: Int): Int =
        prefixCounts[index.coerceIn(0, prefixCounts.size - 1)]

    /**
     * Out-of-range indices give an empty string, not an exception; a cache hit also refreshes that
     * entry's recency.
     */
    override fun chapterHtml(index: Int): String {
        if (index !in chapters.indices) return ""
        return htmlCache[index] ?: builder.html(index).also { putCached(htmlCache, index, it) }
    }

    /**
     * Plain text is derived from chapterHtml, so a miss here may fill both caches.
     */
    override fun chapterText(index: Int): String {
        if (index !in chapters.indices) return ""
        return textCache[index]
            ?: HtmlCleaner.plainText(chapterHtml(index)).also { putCached(textCache, index, it) }
    }

    /**
     * Null when open() found no usable heading for this chapter, or when the cached titles held
     * none for it.
     */
    override fun chapterTitle(index: Int): String? = titles[index]

    /**
     * MOBI 的 HTML 是扁平的，各章里的图片路径都已被改写成相对 [resourceRoot] 的路径，
     * 所以这里不需要章基准路径，返回空串即可。
     */
    override fun chapterBasePath(index: Int): String = ""

    /**
     * Accepts only the form written by hrefForFilePos, optionally with a fragment. "mobi-3#x"
     * gives chapter 3 with fragment "x". "mobi-3" gives a null fragment, because substringAfter
     * returns the default "" when there is no '#'.
     */
    override fun resolveHref(href: String, fromSpineIndex: Int): InternalLink? {
        if (!href.startsWith(HREF_PREFIX)) return null
        val rest = href.removePrefix(HREF_PREFIX)
        val chapter = rest.substringBefore('#').toIntOrNull() ?: return null
        if (chapter !in chapters.indices) return null
        return InternalLink(chapter, rest.substringAfter('#', "").ifEmpty { null })
    }

    /**
     * Only the caches are cleared; the text array and the image files written into workDir stay.
     */
    override fun close() {
        htmlCache.clear()
        textCache.clear()
    }

    /** LRU 缓存：满了先丢最久未用的一项。 */
    private fun <K, V> putCached(map: LinkedHashMap<K, V>, key: K, value: V) {
        // The first key of an access-ordered map is the least recently used one. With CACHE_CAP 4,
        // storing a fifth chapter drops the one touched longest ago.
        if (map.size >= CACHE_CAP) {
            map.keys.iterator().run { if (hasNext()) { next(); remove() } }
        }
        map[key] = value
    }

    /**
     * 导出内部索引。
     *
     * 其中的字节区间足以让 [open] 重建切章结构，从而省掉打开时的全文逐章解码。
     */
    override fun parseIndex(): BookIndex = BookIndex(
        format = meta.format.id,
        chapterCount = chapters.size,
        charCount = totalCharCount,
        prefixCounts = prefixCounts,
        titles = titles,
        toc = toc,
        structure = chapters.map { "${it.first}-${it.last}" },
    )

    /**
     * 解码一章并改写其中的资源引用。
     *
     * 独立成类，是为了让 [open] 的打开阶段和 [chapterHtml] 共用同一套逻辑：
     * 打开时要逐章解一遍，才知道每章有多少字。
     */
    class Builder(
        private val text: ByteArray,
        private val charset: Charset,
        private val imageBase: Int,
        private val imageFiles: Map<Int, String>,
        private val chapters: List<IntRange>,
    ) {
        // No bounds check here; chapterHtml checks the index before calling.
        fun html(index: Int): String = htmlFor(chapters[index])

        // Chapter ranges are closed, so the exclusive decode end is last + 1. Decoding comes
        // first, then reference rewriting, then HtmlCleaner, in that order.
        fun htmlFor(range: IntRange): String {
            if (range.isEmpty()) return ""
            val decoded = Mobi.decode(text, range.first, range.last + 1, charset)
            val rewritten = rewriteResourceRefs(decoded, ::hrefForFilePos, ::mediaPath)
            return HtmlCleaner.cleanFragment(rewritten)
        }

        /** 偏移不在文内（含偏移 0）或不落在任何章里时返回 null。 */
        fun hrefForFilePos(offset: Int): String? {
            // The bounds check runs before the search, so offset 0 and offsets at or past the end
            // of the text never become links.
            if (offset <= 0 || offset >= text.size) return null
            return chapterIndexAt(offset)?.let { "$HREF_PREFIX$it" }
        }

        /** 偏移落在哪一章里；落在章间空隙或文末之后时返回 null。 */
        private fun chapterIndexAt(offset: Int): Int? {
            // Binary search that relies on the ranges being sorted and non-overlapping, as
            // rangesOf, consolidate and chaptersFromIndex produce them. For ranges 0..99 and
            // 100..299 with offset 150: mid 0, 150 > 99 so lo = 1; mid 1 contains 150 and is
            // returned.
            var lo = 0
            var hi = chapters.size - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val range = chapters[mid]
                when {
                    offset < range.first -> hi = mid - 1
                    offset > range.last -> lo = mid + 1
                    else -> return mid
                }
            }
            return null
        }

        // Tries base + recindex - 1 first, then base + recindex. With base 50 and recindex 1,
        // record 50 is looked up before record 51.
        fun mediaPath(recindex: Int): String? =
            imageFiles[imageBase + recindex - 1] ?: imageFiles[imageBase + recindex]
    }

    companion object {
        const val MEDIA_DIR = "media"
        private const val HREF_PREFIX = "mobi-"
        /**
         * Ranges shorter than this many bytes are merged by consolidate.
         */
        private const val MIN_CHAPTER_BYTES = 256
        /**
         * fixedChunks looks for a block tag only after this many bytes into a chunk.
         */
        private const val CHUNK_TARGET = 40_000
        /**
         * Upper bound on a fixed chunk; no chunk gets longer than this.
         */
        private const val CHUNK_HARD = 80_000
        /**
         * Entry limit applied by putCached to each of the two caches.
         */
        private const val CACHE_CAP = 4

        /**
         * 打开一本 MOBI / AZW3。
         *
         * @param cached 上次导出的内部索引。校验通过时沿用其中的切章结构、章题、字数和目录，
         *   不再逐章解码。
         */
        @Throws(IOException::class)
        fun open(bookFile: File, workDir: File, cached: BookIndex? = null): MobiBookSource {
            // Format problems are reported as IllegalArgumentException with a readable message;
            // only reading the file is declared as IOException.
            val pdb = PdbFile.open(bookFile)
                ?: throw IllegalArgumentException("不是有效的电子书：缺少 PalmDOC 记录表")
            if (pdb.creator != Mobi.PDB_CREATOR) {
                throw IllegalArgumentException("不是有效的电子书：容器类型「${pdb.creator}」暂不支持")
            }

            // 优先取 KF8 部分，没有再用记录 0。
            val section = Mobi.kf8Record(pdb)?.let { Mobi.parseSection(pdb, it) }
                ?: Mobi.parseSection(pdb, 0)
                ?: throw IllegalArgumentException("不是有效的电子书：缺少 MOBI 头")

            // KF8 部分取不到正文时，回落到记录 0 再试一次。
            var textSection = section
            // textSection is a var because the fallback below may replace the KF8 section.
            // Everything after this point uses whichever section actually gave text.
            var raw = Mobi.textBytes(pdb, textSection)
            if (raw.isEmpty() && textSection.record != 0) {
                Mobi.parseSection(pdb, 0)?.let { fallback ->
                    textSection = fallback
                    raw = Mobi.textBytes(pdb, fallback)
                }
            }
            if (raw.isEmpty()) throw IllegalArgumentException("这本书没有可读的正文")

            // The charset is guessed from at most the first 64 KiB of the untrimmed text.
            val charset = Mobi.effectiveCharset(textSection.charset, raw.copyOf(minOf(raw.size, 65536)))
            // Trimming only cuts the tail, so byte offsets counted from the start, such as filepos
            // values, still point into the same bytes.
            val text = trimToDocument(raw)
            // A base of 0 means no image area was found; extractImages then returns an empty map
            // and every image reference stays unresolved.
            val base = imageBaseOf(pdb, textSection)
            val imageFiles = extractImages(pdb, base, workDir)
            // Taken from the section that supplied the text, so a KF8 book that fell back to
            // record 0 is labelled MOBI. Cache checks compare against this value.
            val format = if (textSection.isKf8) BookFormat.AZW3 else BookFormat.MOBI

            // First cache path: the cached ranges are trusted without re-splitting, after checking
            // the format and that prefixCounts has one more entry than there are chapters.
            val resumable = cached?.takeIf {
                it.format == format.id && it.chapterCount > 0 &&
                    it.prefixCounts.size == it.chapterCount + 1
            }
            // If the ranges fail validation this whole block is skipped and parsing continues
            // below. Here even the TOC comes from the cache, so filepos anchors are never scanned.
            resumable?.chaptersFromIndex(text.size)?.let { ranges ->
                return MobiBookSource(
                    workDir, text, charset, ranges, base, imageFiles,
                    buildMeta(
                        textSection, pdb.read(textSection.record), text, charset,
                        bookFile, resumable.prefixCounts.last(), ranges.size,
                    ),
                    resumable.toc,
                    coverPath = coverRecord(pdb, textSection, base)?.let { imageFiles[it] },
                    titles = resumable.titles.filterKeys { it in ranges.indices },
                    prefixCounts = resumable.prefixCounts,
                )
            }

            // Scanned once and used both as split points and as TOC entries.
            val anchors = filePosAnchors(text, charset)
            // 只含外壳的段不算章；全被滤掉时退回未过滤的切法。
            val chapters = splitChapters(text, anchors)
                .filter { hasVisibleContent(text, it) }
                .ifEmpty { splitChapters(text, anchors) }
            // Can only happen if every splitter returned nothing, which rangesOf and fixedChunks
            // do only for empty text.
            if (chapters.isEmpty()) throw IllegalArgumentException("这本书没有可读的正文")

            val structure = chapters.map { "${it.first}-${it.last}" }
            // Second cache path: the chapters were split afresh, and counts and titles are reused
            // only if the range strings match the cached ones exactly. Any change in splitting
            // falls through to full decoding.
            val indexed = cached?.takeIf {
                it.format == format.id && it.chapterCount == chapters.size &&
                    it.prefixCounts.size == chapters.size + 1 && it.structure == structure
            }

            if (indexed != null) {
                val indexedTitles = indexed.titles.filterKeys { it in chapters.indices }
                // Unlike the first path, the TOC here is rebuilt from the freshly scanned anchors.
                return MobiBookSource(
                    resourceRoot = workDir,
                    text = text,
                    charset = charset,
                    chapters = chapters,
                    imageBase = base,
                    imageFiles = imageFiles,
                    meta = buildMeta(
                        textSection, pdb.read(textSection.record), text, charset,
                        bookFile, indexed.prefixCounts.last(), chapters.size,
                    ),
                    toc = buildToc(anchors, chapters, indexedTitles),
                    coverPath = coverRecord(pdb, textSection, base)?.let { imageFiles[it] },
                    titles = indexedTitles,
                    prefixCounts = indexed.prefixCounts,
                )
            }

            // Full path: every chapter is decoded once to count its characters and find a title.
            val titles = HashMap<Int, String>()
            val prefix = IntArray(chapters.size + 1)
            val builder = Builder(text, charset, base, imageFiles, chapters)
            // prefix[i + 1] = prefix[i] + the length of chapter i. Chapter lengths 120, 0 and 300
            // give [0,120,120,420].
            chapters.indices.forEach { i ->
                val doc = Jsoup.parse(builder.html(i))
                // 与渲染进 WebView 后读到的长度同口径：纯文本，不含标签。
                prefix[i + 1] = prefix[i] + doc.body().let { HtmlCleaner.textLengthOf(it ?: doc) }
                // The first h1 to h6 in document order is used, kept only if it has 1 to 60
                // characters after trimming.
                val heading = doc.select("h1,h2,h3,h4,h5,h6").firstOrNull()
                    ?.text()?.trim()?.takeIf { it.isNotEmpty() && it.length <= 60 }
                if (heading != null) titles[i] = heading
            }

            return MobiBookSource(
                resourceRoot = workDir,
                text = text,
                charset = charset,
                chapters = chapters,
                imageBase = base,
                imageFiles = imageFiles,
                meta = buildMeta(
                    textSection, pdb.read(textSection.record), text, charset,
                    bookFile, prefix.last(), chapters.size,
                ),
                toc = buildToc(anchors, chapters, titles),
                coverPath = coverRecord(pdb, textSection, base)?.let { imageFiles[it] },
                titles = titles,
                prefixCounts = prefix,
            )
        }

        /**
         * 从内部索引还原字节区间。
         *
         * 索引来自缓存，逐条当不可信数据校验：长度得和章数对得上，区间得按序、落在文内。
         * 任何一条对不上就返回 null，整本重新解析。
         */
        private fun BookIndex.chaptersFromIndex(textSize: Int): List<IntRange>? {
            // Each structure entry must read "start-end", one per chapter.
            if (chapterCount <= 0 || structure.size != chapterCount) return null
            val ranges = ArrayList<IntRange>(chapterCount)
            var lastEnd = -1
            for (entry in structure) {
                // A dash at index 0 is rejected, so an entry with a negative start fails. For
                // "0-99" the dash is at 1.
                val dash = entry.indexOf('-').takeIf { it > 0 } ?: return null
                val start = entry.substring(0, dash).toIntOrNull() ?: return null
                val end = entry.substring(dash + 1).toIntOrNull() ?: return null
                // start must be between 0 and end, end must lie inside the text, and each start
                // must come after the previous end. Ranges are therefore strictly increasing and
                // non-overlapping, though gaps are allowed.
                if (start !in 0..end || end >= textSize || start <= lastEnd) return null
                ranges.add(start..end)
                lastEnd = end
            }
            return ranges
        }

        /**
         * 封面是第几条记录，没有就返回 null。
         *
         * 候选依次是 EXTH 201（封面偏移）、202（缩略图偏移）——都相对 [base]——
         * 以及 base 记录本身，取第一个是图片的记录。
         */
        internal fun coverRecord(pdb: PdbFile, section: Section, base: Int): Int? {
            // Candidates in order: the EXTH cover offset, the EXTH thumbnail offset, then base
            // itself. Missing EXTH values drop out, and the first record whose bytes sniff as an
            // image wins.
            return listOfNotNull(
                Mobi.exthInt(section.exth, Mobi.EXTH_COVER_OFFSET)?.let { base + it },
                Mobi.exthInt(section.exth, Mobi.EXTH_THUMB_OFFSET)?.let { base + it },
                base,
            ).firstOrNull { record -> imageExt(pdb, record) != null }
        }

        private fun buildMeta(
            section: Section,
            record0: ByteArray,
            text: ByteArray,
            charset: Charset,
            bookFile: File,
            charCount: Int,
            chapterCount: Int,
        ): BookMeta {
            val exth = section.exth

            // Title fallback chain: the EXTH updated title, then the full name from the header
            // record, then the file name without its extension.
            val title = Mobi.exthString(exth, Mobi.EXTH_UPDATED_TITLE, charset)
                ?: Mobi.fullName(section, record0)
                ?: bookFile.nameWithoutExtension

            // Positional arguments, so their order must follow the BookMeta constructor.
            return BookMeta(
                title,
                Mobi.exthString(exth, Mobi.EXTH_AUTHOR, charset),
                Mobi.exthString(exth, Mobi.EXTH_LANGUAGE, charset) ?: languageFromText(text, charset),
                if (section.isKf8) BookFormat.AZW3 else BookFormat.MOBI,
                charCount,
                chapterCount,
                Mobi.exthString(exth, Mobi.EXTH_PUBLISHER, charset),
                Mobi.exthString(exth, Mobi.EXTH_DATE, charset),
                Mobi.exthString(exth, Mobi.EXTH_ISBN, charset),
                Mobi.exthString(exth, Mobi.EXTH_DESCRIPTION, charset)?.let { Jsoup.parse(it).text().trim().ifEmpty { null } },
            )
        }

        private fun languageFromText(text: ByteArray, charset: Charset): String? {
            // 只看开头 4096 字节里的 lang= 属性。
            val head = minOf(text.size, 4096)
            // Returns the first capture group of the first match. Decoding cuts at 4096 bytes even
            // if that falls inside a multi-byte character.
            return LANGUAGE_ATTR.find(Mobi.decode(text, 0, head, charset))?.groupValues?.get(1)
        }

        // ── 章节检测 ─────────────────────────────────────────────────────────────

        /**
         * 把文本切成章。
         *
         * 合订本用 `<?xml` 定界；普通书用 pagebreak 或 filepos。按优先级取第一个可用的。
         */
        private fun splitChapters(text: ByteArray, anchors: List<Anchor>): List<IntRange> {
            // Order of tries: document starts (at least 2), page breaks (a single one is enough),
            // filepos anchors (at least 2, then merged), headings (at least 2), and fixed chunks
            // last.
            documentStarts(text).takeIf { it.size >= 2 }?.let { return rangesOf(it, text.size) }
            pageBreaks(text).takeIf { it.isNotEmpty() }?.let { return rangesOf(it, text.size) }
            anchors.map { it.offset }.takeIf { it.size >= 2 }?.let { return consolidate(rangesOf(it, text.size)) }
            headingTags(text).takeIf { it.size >= 2 }?.let { return rangesOf(it, text.size) }
            return fixedChunks(text)
        }

        private fun pageBreaks(text: ByteArray): List<Int> = findAll(text, "<mbp:pagebreak")

        /** `<?xml` 优先（合订本的单篇以它开头），没有再看 `<html`。 */
        private fun documentStarts(text: ByteArray): List<Int> {
            val xml = findAll(text, "<?xml")
            // A single <?xml is not enough, and in that case <html starts are counted instead.
            if (xml.size >= 2) return xml
            val html = findAll(text, "<html")
            return if (html.size >= 2) html else emptyList()
        }

        /**
         * Matches are case-insensitive and non-overlapping, because the search resumes after the
         * needle.
         */
        private fun findAll(text: ByteArray, needle: String): List<Int> {
            val out = ArrayList<Int>()
            var from = 0
            while (true) {
                val at = text.indexOfAsciiIgnoreCase(needle, from)
                if (at < 0) break
                out.add(at)
                from = at + needle.length
            }
            return out
        }

        /** 文中每个 `<h1>`~`<h6>` 起始标签的位置（按字节，只认这几个标签）。 */
        private fun headingTags(text: ByteArray): List<Int> {
            val out = ArrayList<Int>()
            var i = 0
            // Stops four bytes before the end so that i + 3 stays in bounds; a heading tag in the
            // last four bytes is not found.
            val limit = text.size - 4
            while (i < limit) {
                if (text[i] == '<'.code.toByte()) {
                    val second = text[i + 1].toInt().toChar()
                    if ((second == 'h' || second == 'H') &&
                        text[i + 2].toInt().toChar() in '1'..'6'
                    ) {
                        // <h10> 之类不是标题
                        val next = text[i + 3].toInt().toChar()
                        // "<h1>" and "<h2 class=..." qualify. "<h10>" fails on the fourth byte,
                        // and "<hr>" fails earlier because 'r' is not a digit.
                        if (next == '>' || next == '/' || next.isWhitespace()) out.add(i)
                    }
                }
                i++
            }
            return out
        }

        /** 区间里头得有真内容：只含标签、空白和 `<head>`/`<title>` 的不算一章。 */
        private fun hasVisibleContent(text: ByteArray, range: IntRange): Boolean {
            // Walks the range byte by byte, skipping tags and whole head and title elements with
            // their text. The range counts as content on an img or image tag, on an unterminated
            // '<', or on any non-whitespace byte outside a tag.
            var i = range.first
            val end = range.last + 1
            while (i < end) {
                val b = text[i].toInt() and 0xFF
                if (b == '<'.code) {
                    val stop = text.indexOfByte('>'.code.toByte(), i, end)
                    if (stop < 0) return true
                    // Reads at most six bytes after '<' and lower-cases them. "<title>" gives
                    // "title", but "</head>" gives "/head" and is treated as an ordinary tag.
                    val name = text.ascii(i + 1, minOf(6, stop - i - 1)).lowercase()
                    when {
                        name == "head" || name == "title" -> {
                            i = skipElement(text, name, stop + 1, end)
                            continue
                        }
                        // 一页只有一张图也算内容（漫画类 MOBI）
                        name.startsWith("img") || name.startsWith("image") -> return true
                        else -> { i = stop + 1; continue }
                    }
                }
                if (!(b.toChar().isWhitespace())) return true
                i++
            }
            return false
        }

        /** 跳到 `</name...>` 之后；找不到就跳到 [end]。 */
        private fun skipElement(text: ByteArray, name: String, from: Int, end: Int): Int {
            // The closing tag is matched without regard to case; the result is the index just past
            // its '>', or end.
            val close = text.indexOfAsciiIgnoreCase("</$name", from, end)
            if (close < 0) return end
            val stop = text.indexOfByte('>'.code.toByte(), close, end)
            return if (stop >= 0) stop + 1 else end
        }

        /** 切点 → 半开区间。0 号切点不收（文首之前无内容）。 */
        private fun rangesOf(points: List<Int>, total: Int): List<IntRange> {
            // Cut points outside 1 until total are dropped, then duplicates are removed and the
            // rest sorted. Points [0,500,200,200] with total 1000 give cuts [200,500] and ranges
            // 0..199, 200..499 and 500..999. The first range always starts at 0.
            val cuts = points.asSequence()
                .filter { it in 1 until total }
                .distinct()
                .sorted()
                .toList()
            val out = ArrayList<IntRange>(cuts.size + 1)
            var start = 0
            for (cut in cuts) {
                if (cut <= start) continue
                out.add(start until cut)
                start = cut
            }
            if (start < total) out.add(start until total)
            return out
        }

        /** 太短的章并入前一章——目录表的锚点可能密得离谱，不能一锚一章。 */
        private fun consolidate(ranges: List<IntRange>): List<IntRange> {
            // Each range under MIN_CHAPTER_BYTES is appended to the previous one, and a short
            // first range stays as it is. Sizes 1000, 100, 50 and 2000 become 1150 and 2000.
            val out = ArrayList<IntRange>(ranges.size)
            for (range in ranges) {
                val last = out.lastOrNull()
                if (last != null && (range.last - range.first + 1) < MIN_CHAPTER_BYTES) {
                    out[out.size - 1] = last.first..range.last
                } else {
                    out.add(range)
                }
            }
            return out
        }

        /**
         * 退化分章：在 [CHUNK_TARGET] 之后、[CHUNK_HARD] 之前最近的块级标签处断开，
         * 以免切在标签中间；找不到时才在 [CHUNK_HARD] 处硬切。
         */
        private fun fixedChunks(text: ByteArray): List<IntRange> {
            if (text.isEmpty()) return emptyList()
            val out = ArrayList<IntRange>()
            var start = 0
            while (start < text.size) {
                val remaining = text.size - start
                // The tail of at most CHUNK_HARD bytes becomes the last chunk without searching
                // for a tag.
                if (remaining <= CHUNK_HARD) {
                    out.add(start until text.size)
                    break
                }
                val ceiling = start + CHUNK_HARD
                var cut = -1
                for (tag in BLOCK_TAGS) {
                    // Searches only the window from start + CHUNK_TARGET to start + CHUNK_HARD and
                    // keeps the earliest hit among all tags. If "<div" is at 42000 and "<p" at
                    // 45000 from start 0, the cut is at 42000.
                    val at = text.indexOfAsciiIgnoreCase("<$tag", start + CHUNK_TARGET, ceiling)
                    if (at < 0) continue
                    if (cut < 0 || at < cut) cut = at
                }
                // Without a tag in the window the cut falls at ceiling, which is inside the text
                // because more than CHUNK_HARD bytes remain.
                if (cut <= start) cut = ceiling.coerceAtMost(text.size)
                out.add(start until cut)
                start = cut
            }
            return out
        }

        /** 候选断点的块级标签，按前缀匹配；`<br` 也能匹配 `<br/>` 和 `<br />`。 */
        private val BLOCK_TAGS = listOf(
            "p", "div", "br", "h1", "h2", "h3", "h4", "h5", "h6",
            "table", "section", "mbp:pagebreak", "body",
        )

        // ── filepos ──────────────────────────────────────────────────────────────

        private class Anchor(val offset: Int, val title: String)

        /**
         * 目录表：`<a filepos=N ...>标题</a>`。标题可能带 `<font>` 这类样式子标签，
         * 取纯文本。
         */
        private fun filePosAnchors(text: ByteArray, charset: Charset): List<Anchor> {
            val out = ArrayList<Anchor>()
            var i = 0
            while (true) {
                // Loops through every "<a" case-insensitively; each branch moves i forward or
                // breaks, so the scan ends.
                val open = text.indexOfAsciiIgnoreCase("<a", i)
                if (open < 0 || open + 2 >= text.size) break
                // <a 后不是空白也不是 > —— 比如 <abbr>、<article>，不是锚点
                val after = text[open + 2].toInt().toChar()
                // Tags such as "<abbr" or "<article" are skipped by moving past the "<a".
                if (after != '>' && !after.isWhitespace()) { i = open + 2; continue }
                val tagEnd = text.indexOfByte('>'.code.toByte(), open + 2)
                if (tagEnd < 0) break

                // ISO-8859-1 maps each byte to exactly one char, so the tag's ASCII attributes are
                // read correctly whatever the book's charset.
                val attrs = String(text, open, tagEnd - open + 1, Charsets.ISO_8859_1)
                val offset = FILEPOS_ATTR.find(attrs)?.groupValues?.get(1)?.toIntOrNull()
                if (offset == null) { i = tagEnd + 1; continue }

                val close = text.indexOfAsciiIgnoreCase("</a", tagEnd + 1)
                if (close < 0) break
                val title = plainTitle(text, tagEnd + 1, close, charset)
                // Anchors pointing at offset 0 or past the text, or without a usable title, are
                // dropped, but the scan still moves past their "</a".
                if (offset in 1 until text.size && title != null) out.add(Anchor(offset, title))
                i = close + 3
            }
            return out
        }

        /**
         * 目录标题里可能带 `<font size=2>` 这类标签。多数标题是纯文字，
         * 那就不必过一遍 Jsoup。
         */
        private fun plainTitle(text: ByteArray, from: Int, to: Int, charset: Charset): String? {
            // An empty span between the tags gives no title.
            if (to <= from) return null
            var hasMarkup = false
            for (i in from until to) {
                val b = text[i].toInt() and 0xFF
                if (b == '<'.code || b == '&'.code) { hasMarkup = true; break }
            }
            val decoded = Mobi.decode(text, from, to, charset)
            // 实体也得解开：&lt;b&gt; 是字面量，不是标签
            val title = if (hasMarkup) Jsoup.parse(decoded).text() else decoded
            return title.trim().takeIf { it.isNotEmpty() && it.length <= 60 }
        }

        private fun buildToc(
            anchors: List<Anchor>,
            chapters: List<IntRange>,
            titles: Map<Int, String>,
        ): List<TocEntry> {
            // The first anchor in text order that lands in a chapter names it; later anchors for
            // the same chapter are ignored.
            val byChapter = LinkedHashMap<Int, TocEntry>()
            for (anchor in anchors) {
                val index = chapterIndexOf(chapters, anchor.offset) ?: continue
                byChapter.putIfAbsent(index, TocEntry(index, anchor.title, null, 0))
            }
            // 真 TOC 必须覆盖至少两章才算数：一章的「目录」不说明问题
            if (byChapter.size >= 2) return byChapter.values.sortedBy { it.spineIndex }
            // Without a real TOC, entries come from the headings found per chapter, ordered by
            // chapter index.
            return titles.toSortedMap().map { (i, t) -> TocEntry(i, t, null, 0) }
        }

        /**
         * Same binary search as Builder.chapterIndexAt, on the ranges passed in.
         */
        private fun chapterIndexOf(chapters: List<IntRange>, offset: Int): Int? {
            var lo = 0
            var hi = chapters.size - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val range = chapters[mid]
                when {
                    offset < range.first -> hi = mid - 1
                    offset > range.last -> lo = mid + 1
                    else -> return mid
                }
            }
            return null
        }

        // ── 资源改写 ─────────────────────────────────────────────────────────────

        /** `kindle:embed:0001`：Kindle 用 base32 给记录编号。 */
        private val KINDLE_EMBED = Regex("kindle:embed:([0-9A-Za-z]{1,6})", RegexOption.IGNORE_CASE)

        /**
         * 把 `kindle:embed:XXXX` 和 `recindex` 图片引用换成我们解出来的图片路径，
         * 把内部 `filepos` 换成 `mobi-<章号>` 链接。
         *
         * 用正则原地替换，不经过 Jsoup 的重新序列化。
         *
         * filepos 是全文字节偏移，要变成章级 href 就得先知道它落在哪一章里，
         * 由 [hrefForFilePos] 负责。
         */
        internal fun rewriteResourceRefs(
            html: String,
            hrefForFilePos: (Int) -> String?,
            mediaPath: (Int) -> String?,
        ): String {
            // First pass: img and image tags are rewritten or dropped. The passes run in order, so
            // later passes see the output of earlier ones.
            var out = IMG_TAG.replace(html) { match ->
                val attrs = parseAttrs(match.value)
                // The source is taken from src, then href, then xlink:href; a kindle:embed index
                // found there overrides a recindex attribute.
                val src = attrs["src"] ?: attrs["href"] ?: attrs["xlink:href"]
                val embedded = KINDLE_EMBED.find(src ?: "")
                    ?.groupValues?.get(1)?.let(::decodeEmbedIndex)
                val recindex = embedded ?: attrs["recindex"]?.toIntOrNull()
                val path = recindex?.let(mediaPath)
                when {
                    path != null -> "<img src=\"$path\" alt=\"\"/>"
                    embedded != null -> ""          // 解不出的嵌入图片丢弃，别让渲染器去请求一个不存在的 URL
                    else -> match.value
                }
            }

            // 其余引号包着的 kindle:embed: 属性值也换成图片路径，解不出的留空
            out = EMBED_ATTR.replace(out) { match ->
                val quote = match.groupValues[1]
                // Catches any quoted kindle:embed value outside img tags, including one with a "?"
                // query, and replaces the quoted text with the image path or with nothing.
                val index = decodeEmbedIndex(match.groupValues[2])
                quote + index?.let(mediaPath).orEmpty() + quote
            }

            // Third pass: only a tag carrying a filepos attribute is changed.
            return A_TAG.replace(out) { match ->
                val tag = match.value
                val offset = FILEPOS_ATTR.find(tag)?.groupValues?.get(1)?.toIntOrNull()
                val href = offset?.let(hrefForFilePos)
                when {
                    // 没有 filepos 的 <a> 原样放过
                    offset == null -> tag
                    // 落不到任何章里的 filepos 直接删掉
                    href == null -> FILEPOS_ATTR.replace(tag, "")
                    else -> {
                        val stripped = FILEPOS_ATTR.replace(tag, "")
                        // 已经有 href 的不追加：重复属性里谁胜由具体解析器说了算
                        if (ATTR.findAll(stripped).any { it.groupValues[1].equals("href", true) }) {
                            stripped
                        } else {
                            // The href goes in after the first space. `<a filepos=00123>` is
                            // stripped to "<a >" and becomes `<a href="mobi-2" >` when offset 123
                            // falls in chapter 2.
                            stripped.replaceFirst(" ", " href=\"$href\" ")
                        }
                    }
                }
            }
        }

        /** Kindle 的数字编码（base32）→ 记录号。 */
        internal fun decodeEmbedIndex(raw: String): Int? {
            // Digits 0 to 9, then a to v, in base 32: "0001" is 1, "00A" is 10 and "10" is 32. Six
            // digits reach at most 32^6 - 1, which fits in an Int.
            if (raw.isEmpty() || raw.length > 6) return null
            var value = 0
            for (ch in raw) {
                val digit = when (ch) {
                    in '0'..'9' -> ch - '0'
                    in 'a'..'v' -> ch - 'a' + 10
                    in 'A'..'V' -> ch - 'A' + 10
                    else -> return null
                }
                value = value * 32 + digit
            }
            return value
        }

        /** 标签的属性表：属性名小写，值去引号；重名时保留第一个。 */
        private fun parseAttrs(tag: String): Map<String, String> {
            // Values may be double-quoted, single-quoted or bare; names are lower-cased, so "SRC"
            // and "src" compete and the first one is kept.
            val out = HashMap<String, String>(8)
            for (match in ATTR.findAll(tag)) {
                out.putIfAbsent(
                    match.groupValues[1].lowercase(),
                    match.groupValues[2].removeSurrounding("\"").removeSurrounding("'"),
                )
            }
            return out
        }

        /**
         * \b stops "<a" or "<img" from matching tags that only begin with those letters.
         */
        private val IMG_TAG = Regex("<(img|image)\\b[^>]*>", RegexOption.IGNORE_CASE)
        private val A_TAG = Regex("<a\\b[^>]*>", RegexOption.IGNORE_CASE)
        /**
         * The backreference \1 requires the closing quote to match the opening one.
         */
        private val EMBED_ATTR = Regex("([\"'])(?:kindle:embed:([0-9A-Za-z]{1,6}))(?:\\?[^\"']*)?\\1", RegexOption.IGNORE_CASE)
        /**
         * Quotes around the number are optional. filepos=00001234 captures "00001234", which
         * toIntOrNull reads as 1234.
         */
        private val FILEPOS_ATTR = Regex("\\bfilepos\\s*=\\s*[\"']?(\\d+)[\"']?", RegexOption.IGNORE_CASE)
        private val ATTR = Regex("([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)")

        /** `lang="xx"` 属性里的语言代码。 */
        private val LANGUAGE_ATTR = Regex("(?i)\\blang\\s*=\\s*[\"']([A-Za-z][A-Za-z-]{1,9})[\"']")

        // ── 文档边界 ─────────────────────────────────────────────────────────────

        /**
         * 在最后一个 `</body`/`</html` 标签之后截断，丢掉文本尾部残留的字节。
         */
        private fun trimToDocument(raw: ByteArray): ByteArray {
            // The later of the two closing tags is used; -1 when neither occurs.
            val contentEnd = maxOf(
                raw.lastIndexOfAsciiIgnoreCase("</body"),
                raw.lastIndexOfAsciiIgnoreCase("</html"),
            )
            if (contentEnd < 0) return raw
            val tagEnd = raw.indexOfByte('>'.code.toByte(), contentEnd, raw.size)
            // The copy keeps everything up to and including that tag's '>'; without a '>' the text
            // is left untouched.
            return if (tagEnd >= 0) raw.copyOf(tagEnd + 1) else raw
        }

        // ── 封面 / 插图 ──────────────────────────────────────────────────────────

        /**
         * 把从 [base] 起直到文件尾的图片记录写进 `media/`，返回记录号 → 相对路径。
         * 已有同名且字节数一致的文件不重写；写盘失败的记录跳过。
         */
        private fun extractImages(pdb: PdbFile, base: Int, workDir: File): Map<Int, String> {
            val out = HashMap<Int, String>()
            // Base 0 from imageBaseOf means there is no image area.
            if (base <= 0) return out
            val mediaDir = File(workDir, MEDIA_DIR)

            // Every record from base to the end is checked; records that do not sniff as images
            // are skipped, so gaps in the numbering are expected.
            for (record in base until pdb.recordCount) {
                val ext = imageExt(pdb, record) ?: continue
                // Zero-padded record number plus the sniffed extension: record 57 holding a JPEG
                // becomes "00057.jpg".
                val name = "${record.toString().padStart(5, '0')}.$ext"
                val file = File(mediaDir, name)
                // An existing file is reused only when its length equals the record length;
                // otherwise it is written again.
                if (!file.isFile || file.length() != pdb.length(record).toLong()) {
                    mediaDir.mkdirs()
                    // A record that fails to write gets no entry, so references to it resolve to
                    // null: kindle:embed images are then dropped and recindex images are left as
                    // they were.
                    try { file.writeBytes(pdb.read(record)) } catch (_: Throwable) { continue }
                }
                out[record] = "$MEDIA_DIR/$name"
            }
            return out
        }

        /**
         * 插图区起点：头里记的图片起点若确是图片就用它；否则取正文末尾之后的第一张图；
         * 都没有返回 0。
         */
        internal fun imageBaseOf(pdb: PdbFile, section: Section): Int {
            val mapped = section.imageBase
            // The header's image start is used only if it lies within the record table and sniffs
            // as an image; otherwise the first image at or after the end of the text is used.
            if (mapped in 1 until pdb.recordCount && imageExt(pdb, mapped) != null) return mapped
            for (record in section.textEnd until pdb.recordCount) {
                if (imageExt(pdb, record) != null) return record
            }
            return 0
        }

        /** 截头读：判型只需头 12 字节。 */
        internal fun imageExt(pdb: PdbFile, record: Int): String? {
            // Only the first 12 bytes are read, since the checks below need no more.
            if (record !in 0 until pdb.recordCount) return null
            // 不足 4 字节无法判型；WEBP 还要看第 8、9 字节
            val head = pdb.head(record, 12)
            if (head.size < 4) return null
            val b0 = head[0].toInt() and 0xFF
            val b1 = head[1].toInt() and 0xFF
            val b2 = head[2].toInt() and 0xFF
            val b3 = head[3].toInt() and 0xFF
            return when {
                b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF -> "jpg"
                b0 == 0x89 && b1 == 'P'.code && b2 == 'N'.code && b3 == 'G'.code -> "png"
                b0 == 'G'.code && b1 == 'I'.code && b2 == 'F'.code && b3 == '8'.code -> "gif"
                b0 == 'B'.code && b1 == 'M'.code -> "bmp"
                head.size >= 12 && b0 == 'R'.code && b1 == 'I'.code && b2 == 'F'.code && b3 == 'F'.code &&
                    (head[8].toInt() and 0xFF) == 'W'.code && (head[9].toInt() and 0xFF) == 'E'.code -> "webp"
                else -> null
            }
        }
    }
}
