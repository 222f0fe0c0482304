/*
 * Opens an EPUB by unpacking it once into a work directory and then serves chapters, titles and
 * links from the extracted files on demand. The companion's open runs the whole build in a fixed
 * order: extract, read container.xml to find the OPF, read metadata and manifest, flatten the
 * spine, parse the TOC from nav or NCX, then fill a prefix table of chapter character counts,
 * reusing a cached one when the spine is unchanged. Instances share the work directory and hold
 * two small LRU caches. Chapter text is derived from chapter HTML, so both caches fill on a text
 * request.
 */
package com.zentano.shuhe.format.epub

import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.BookMeta
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.format.BookIndex
import com.zentano.shuhe.format.BookSource
import com.zentano.shuhe.format.HtmlCleaner
import com.zentano.shuhe.format.InternalLink
import com.zentano.shuhe.format.PathUtils
import com.zentano.shuhe.format.TextCharset
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipFile

/**
 * EPUB 的按需访问源。
 *
 * 首次打开时将 EPUB（zip）解压到 [workDir]，
 * 工作区即资源根（[resourceRoot]）。
 */
class EpubBookSource private constructor(
    private val workDir: File,
    override val meta: BookMeta,
    override val toc: List<TocEntry>,
    private val spine: List<SpineItem>,
    private val hrefToSpine: Map<String, Int>,
    private val titleBySpine: Map<Int, String>,
    private val prefixCounts: IntArray,
    override val resourceRoot: File,
    override val coverPath: String?,
) : BookSource {

    override val spineCount: Int get() = spine.size
    /**
     * The last prefix entry is the sum of all chapter lengths; open always builds the table with
     * one more entry than the spine, so it has at least two entries.
     */
    override val totalCharCount: Int get() = if (prefixCounts.isEmpty()) 0 else prefixCounts[prefixCounts.lastIndex]

    /**
     * Returns the characters in all chapters before index, e.g. lengths 100, 250, 50 give the
     * table [0,100,350,400], so index 2 yields 350; indexes past the end clamp to the total.
     */
    override fun charCountBefore(index: Int): Int {
        val i = index.coerceIn(0, prefixCounts.lastIndex)
        return prefixCounts.getOrElse(i) { 0 }
    }

    // 小容量 LRU 缓存（按访问顺序，最多 4 章）
    private val htmlCache = LinkedHashMap<Int, String>(4, 0.75f, true)
    private val textCache = LinkedHashMap<Int, String>(4, 0.75f, true)

    /**
     * Empty for out-of-range indexes or missing files, and that empty result is cached like any
     * other.
     */
    override fun chapterHtml(index: Int): String {
        if (index !in spine.indices) return ""
        htmlCache[index]?.let { return it }
        val file = File(workDir, spine[index].href)
        val html = if (file.isFile) HtmlCleaner.cleanFragment(readText(file)) else ""
        putCached(htmlCache, index, html)
        return html
    }

    /**
     * Derived from the cleaned HTML, so a miss here can also fill the HTML cache.
     */
    override fun chapterText(index: Int): String {
        if (index !in spine.indices) return ""
        textCache[index]?.let { return it }
        val text = HtmlCleaner.plainText(chapterHtml(index))
        putCached(textCache, index, text)
        return text
    }

    override fun chapterTitle(index: Int): String? = titleBySpine[index]

    override fun chapterBasePath(index: Int): String =
        if (index in spine.indices) PathUtils.parentDir(spine[index].href) else ""

    /**
     * Relative links resolve against the source chapter's directory, or the work-directory root
     * when the index is out of range; only targets that are spine items give a link, carrying the
     * href's fragment.
     */
    override fun resolveHref(href: String, fromSpineIndex: Int): InternalLink? {
        val basePath = if (fromSpineIndex in spine.indices) chapterBasePath(fromSpineIndex) else ""
        val resolved = PathUtils.resolve(basePath, href)
        val target = hrefToSpine[resolved] ?: return null
        return InternalLink(target, PathUtils.fragment(href))
    }

    override fun spineIndexForRootPath(rootPath: String): Int? =
        hrefToSpine[PathUtils.stripSuffix(rootPath)]

    /**
     * Only the caches are dropped; the extracted files and their marker stay so the next open
     * skips unpacking.
     */
    override fun close() {
        htmlCache.clear()
        textCache.clear()
    }

    /**
     * The stored spine hrefs are the structure that open compares against on the next open to
     * decide whether prefixCounts can be reused.
     */
    override fun parseIndex(): BookIndex = BookIndex(
        BookFormat.EPUB.id,
        spineCount,
        totalCharCount,
        prefixCounts,
        titleBySpine,
        toc,
        spine.map { it.href },
    )

    private fun readText(file: File): String = TextCharset.decode(file.readBytes())

    /**
     * Evicts before inserting so the map never exceeds four entries; callers only insert keys that
     * just missed, so the removed head is never the key being added.
     */
    private fun <V> putCached(map: LinkedHashMap<Int, V>, key: Int, value: V) {
        if (map.size >= 4) {
            // 触达上限时逐出最久未用的一项
            val iterator = map.keys.iterator()
            // The first key in iteration order is the least recently accessed because the maps use
            // access order.
            if (iterator.hasNext()) { iterator.next(); iterator.remove() }
        }
        map[key] = value
    }

    companion object {

        /**
         * Written last by ensureExtracted, so a non-empty marker means a previous extraction ran
         * to completion.
         */
        private const val MARKER = ".moo_extracted"

        /** spine 中不算正文页的 MIME（跳过，不计入 spine） */
        private fun isNonContent(mediaType: String): Boolean = when {
            // An item with no media type counts as content and stays in the spine.
            mediaType.isEmpty() -> false
            mediaType.startsWith("image/") -> true
            mediaType.startsWith("audio/") -> true
            mediaType.startsWith("video/") -> true
            mediaType.startsWith("font/") -> true
            mediaType == "text/css" -> true
            mediaType == "application/pdf" -> true
            mediaType == "application/x-dtbncx+xml" -> true // NCX 非正文
            mediaType == "application/javascript" || mediaType == "text/javascript" -> true
            else -> false
        }

        /**
         * 打开（必要时解压）并构建索引。
         * [cached] 的章节数、前缀表长度与 spine 结构都一致时，复用其 [BookIndex.prefixCounts]
         * 跳过按章解码；元数据（含目录）始终从 OPF 解析。
         */
        fun open(bookFile: File, workDir: File, cached: BookIndex? = null): EpubBookSource {
            ensureExtracted(bookFile, workDir)

            val containerFile = File(workDir, "META-INF/container.xml")
            require(containerFile.isFile) { "不是有效的 EPUB：缺少 META-INF/container.xml" }
            val opfPath = parseContainer(containerFile)
            val opfFile = File(workDir, opfPath)
            require(opfFile.isFile) { opfPath }
            val opfDir = PathUtils.parentDir(opfPath) // OPF 所在目录，manifest href 据此解析

            val doc = Jsoup.parse(opfFile, null, "", Parser.xmlParser())

            // --- metadata ---
            val title = textOf(doc, "title")?.trim()?.ifEmpty { null }
                ?: bookFile.nameWithoutExtension
            val author = textOf(doc, "creator")?.trim()?.ifEmpty { null }
            val language = textOf(doc, "language")?.trim()?.ifEmpty { null }
            val publisher = textOf(doc, "publisher")?.trim()?.ifEmpty { null }
            val published = textOf(doc, "date")?.trim()?.ifEmpty { null }
            val identifier = pickIdentifier(textsOf(doc, "identifier"))
            val synopsis = textOf(doc, "description")
                ?.let { Jsoup.parse(it).text().trim() }
                ?.ifEmpty { null }

            // --- manifest / spine ---
            val manifest = manifestOf(doc, opfDir)

            val flatSpine = ArrayList<SpineItem>()
            val hrefToSpine = HashMap<String, Int>()
            // Itemrefs whose idref is not in the manifest, or whose type is non-content, are
            // dropped, so spine indexes count only readable pages.
            for (ir in elements(doc, "itemref")) {
                val idref = ir.attr("idref")
                val item = manifest[idref] ?: continue
                if (isNonContent(item.mediaType)) continue
                val spineIdx = flatSpine.size
                flatSpine.add(SpineItem(idref, item.href, item.mediaType))
                // When the same href appears twice in the spine, links to it map to the first
                // occurrence.
                hrefToSpine.putIfAbsent(item.href, spineIdx)
            }
            require(flatSpine.isNotEmpty()) { "不是有效的 EPUB：spine 为空" }

            // --- toc ---
            val navItem = manifest.values.firstOrNull { it.properties.split(*charArrayOf(' ', '\t', '\n', '\r')).any { p -> p.equals("nav", ignoreCase = true) } }
            val spineTag = elements(doc, "spine").firstOrNull()
            val ncxId = spineTag?.attr("toc")
            // Without a toc attribute attr returns an empty string, and manifestOf never stores
            // empty ids, so the lookup falls back to the first NCX-typed item.
            val ncxItem = ncxId?.let { manifest[it] } ?: manifest.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" }

            val toc = when {
                navItem != null -> parseNav(workDir, navItem.href, hrefToSpine)
                ncxItem != null -> parseNcx(workDir, ncxItem.href, hrefToSpine)
                else -> emptyList()
            }

            val titleBySpine = HashMap<Int, String>()
            // The first TOC entry for each spine index wins, so a chapter with nested sub-entries
            // keeps its top entry's title.
            for (t in toc) titleBySpine.putIfAbsent(t.spineIndex, t.title)

            // --- 前缀进度表（章节字符累计，供全书进度/百分比）---
            // 结构与缓存一致时沿用缓存的累计表，否则逐章解码统计。
            val structure = flatSpine.map { it.href }
            // Reuse needs the same chapter count, a table of count plus one entries and identical
            // hrefs in the same order; any change triggers a full decode of every chapter.
            val prefix = if (
                cached != null &&
                cached.chapterCount == flatSpine.size &&
                cached.prefixCounts.size == flatSpine.size + 1 &&
                cached.structure == structure
            ) {
                cached.prefixCounts
            } else {
                IntArray(flatSpine.size + 1).also { pc ->
                    for (i in flatSpine.indices) {
                        val f = File(workDir, flatSpine[i].href)
                        val html = if (f.isFile) HtmlCleaner.cleanFragment(TextCharset.decode(f.readBytes())) else ""
                        // Each entry adds the plain-text length of chapter i, counted the same way
                        // chapterText produces it, so offsets agree with displayed text.
                        pc[i + 1] = pc[i] + HtmlCleaner.plainText(html).length
                    }
                }
            }

            val meta = BookMeta(
                title = title,
                author = author,
                language = language,
                format = BookFormat.EPUB,
                charCount = prefix.last(),
                chapterCount = flatSpine.size,
                publisher = publisher,
                publishedDate = published,
                identifier = identifier,
                description = synopsis,
            )

            val coverPath = detectCover(doc, manifest.values)

            return EpubBookSource(
                workDir = workDir,
                meta = meta,
                toc = toc,
                spine = flatSpine,
                hrefToSpine = hrefToSpine,
                titleBySpine = titleBySpine,
                prefixCounts = prefix,
                resourceRoot = workDir,
                coverPath = coverPath,
            )
        }

        /**
         * Hrefs are resolved against the OPF directory so every stored path is relative to the
         * work directory; a repeated id overwrites the earlier item, and the linked map keeps
         * document order for the firstOrNull searches.
         */
        private fun manifestOf(opf: Element, opfDir: String): Map<String, ManifestItem> {
            val manifest = LinkedHashMap<String, ManifestItem>()
            for (item in elements(opf, "item")) {
                val id = item.attr("id")
                val href = item.attr("href")
                if (id.isEmpty() || href.isEmpty()) continue
                manifest[id] = ManifestItem(
                    id = id,
                    href = PathUtils.resolve(opfDir, href),
                    mediaType = item.attr("media-type").lowercase(Locale.ROOT),
                    properties = item.attr("properties"),
                )
            }
            return manifest
        }

        /** 封面路径：item properties=cover-image 优先；次用 `<meta name="cover">`；再用文件名含 cover 的图片。 */
        private fun detectCover(opf: Element, manifest: Collection<ManifestItem>): String? {
            val cover = manifest.firstOrNull { m ->
                m.properties.split(*charArrayOf(' ', '\t', '\n', '\r')).any { it.equals("cover-image", ignoreCase = true) }
            }
            if (cover != null) return cover.href
            val coverId = elements(opf, "meta")
                .firstOrNull { it.attr("name").equals("cover", ignoreCase = true) }
                ?.attr("content")
            if (!coverId.isNullOrEmpty()) {
                manifest.firstOrNull { it.id == coverId }?.let { return it.href }
            }
            val byName = manifest.firstOrNull {
                it.href.substringAfterLast('/').contains("cover", ignoreCase = true) &&
                    it.mediaType.startsWith("image/")
            }
            return byName?.href
        }

        /** 解析 OPF 得到封面路径（必要时先解压工作区）；出错时返回 null。 */
        fun coverPath(bookFile: File, workDir: File): String? {
            return try {
                ensureExtracted(bookFile, workDir)
                val containerFile = File(workDir, "META-INF/container.xml")
                if (!containerFile.isFile) return null
                val opfPath = parseContainer(containerFile)
                val opfDir = PathUtils.parentDir(opfPath)
                val doc = Jsoup.parse(File(workDir, opfPath), null, "", Parser.xmlParser())
                detectCover(doc, manifestOf(doc, opfDir).values)
            } catch (e: Exception) {
                null
            }
        }

        /** container.xml → OPF 路径（大小写不敏感匹配）。 */
        private fun parseContainer(containerFile: File): String {
            // Only the first rootfile is used; a rootfile without full-path yields an empty path
            // rather than the exception.
            val doc = Jsoup.parse(containerFile, null, "", Parser.xmlParser())
            val rootfile = elements(doc, "rootfile").firstOrNull()
            return rootfile?.attr("full-path")
                ?: throw IllegalArgumentException("不是有效的 EPUB：container.xml 缺少 rootfile")
        }

        /** 大小写不敏感的后代元素匹配（容忍前缀与大小写差异）。 */
        private fun elements(root: Element, name: String): List<Element> =
            root.allElements.filter { it.tagName().substringAfterLast(':').equals(name, ignoreCase = true) }

        /**
         * Direct children only, which keeps nested ol and navPoint levels from being flattened.
         */
        private fun children(root: Element, name: String): List<Element> =
            root.children().filter { it.tagName().substringAfterLast(':').equals(name, ignoreCase = true) }

        private fun textOf(root: Element, name: String): String? = elements(root, name).firstOrNull()?.text()

        private fun textsOf(root: Element, name: String): List<String> =
            elements(root, name).map { it.text().trim() }.filter { it.isNotEmpty() }

        /** 多个 dc:identifier 时优先取 10/13 位数字（ISBN），否则按出现顺序首个。 */
        private fun pickIdentifier(values: List<String>): String? {
            // For example "urn:isbn:123-4-5678-9012-3" becomes "1234567890123", thirteen digits,
            // and is picked ahead of an earlier UUID identifier.
            val isbn = values.firstOrNull { v ->
                var s = v.trim()
                if (s.startsWith("urn:isbn:", ignoreCase = true)) s = s.substring(9)
                val digits = s.replace("-", "")
                (digits.length == 10 || digits.length == 13) && digits.all { it.isDigit() }
            }
            return isbn ?: values.firstOrNull()
        }

        /** 校验标记，必要时把 EPUB(zip) 解压进 workDir。加固：跳过 ./__MACOSX/反斜杠/逃逸条目。 */
        private fun ensureExtracted(bookFile: File, workDir: File) {
            val marker = File(workDir, MARKER)
            // An empty or missing marker means the directory may hold a partial extraction, so it
            // is wiped and rebuilt from scratch.
            if (marker.isFile && marker.length() > 0) return
            if (workDir.exists()) workDir.deleteRecursively()
            workDir.mkdirs()
            ZipFile(bookFile).use { zip ->
                for (entry in zip.entries()) {
                    if (entry.isDirectory) continue
                    val name = entry.name
                    // Skips macOS resource forks, names starting with a dot, any path segment
                    // starting with a dot (which also covers ../ segments) and backslash names.
                    if (name.startsWith("__MACOSX/") || name.startsWith(".") ||
                        name.contains("/.") || name.contains("\\")
                    ) continue
                    val out = File(workDir, name)
                    // Final guard: entries whose resolved file would land outside workDir are not
                    // written.
                    if (!PathUtils.isInside(workDir, out)) continue
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(out).use { output -> input.copyTo(output) }
                    }
                }
            }
            marker.writeText("1")
        }

        // ---------- TOC 解析 ----------

        private fun parseNav(workDir: File, navRelPath: String, hrefToSpine: Map<String, Int>): List<TocEntry> {
            val navFile = File(workDir, navRelPath)
            if (!navFile.isFile) return emptyList()
            val doc = Jsoup.parse(navFile, null, "", Parser.xmlParser())
            // 优先取 epub:type/type 匹配的 nav，否则退化为第一个 nav
            val toc = elements(doc, "nav").firstOrNull { it.attr("epub:type").equals("toc", true) || it.attr("type").equals("toc", true) }
                ?: elements(doc, "nav").firstOrNull()
                ?: return emptyList()
            val dir = PathUtils.parentDir(navRelPath) // nav 文件所在目录，用于解析相对 href
            val out = ArrayList<TocEntry>()
            // Only lists directly under the chosen nav start at level 0.
            for (list in children(toc, "ol")) walkNavList(hrefToSpine, dir, out, list, 0)
            return out
        }

        /**
         * Appends entries depth-first, so out follows reading order and level records nesting
         * depth.
         */
        private fun walkNavList(
            hrefToSpine: Map<String, Int>,
            navDir: String,
            out: ArrayList<TocEntry>,
            list: Element,
            level: Int,
        ) {
            for (item in children(list, "li")) {
                val link = children(item, "a").firstOrNull()
                // An item without a link or with a link outside the spine adds no entry, but its
                // nested lists are still walked at the next level.
                if (link != null) {
                    val href = link.attr("href")
                    if (href.isNotEmpty()) {
                        val resolved = PathUtils.resolve(navDir, href)
                        val spineIndex = hrefToSpine[resolved]
                        if (spineIndex != null) {
                            // A blank link text is stored as an empty title.
                            out.add(TocEntry(spineIndex, link.text().ifBlank { "" }, PathUtils.fragment(href), level))
                        }
                    }
                }
                for (child in children(item, "ol")) walkNavList(hrefToSpine, navDir, out, child, level + 1)
            }
        }

        private fun parseNcx(workDir: File, ncxRelPath: String, hrefToSpine: Map<String, Int>): List<TocEntry> {
            val ncxFile = File(workDir, ncxRelPath)
            if (!ncxFile.isFile) return emptyList()
            val doc = Jsoup.parse(ncxFile, null, "", Parser.xmlParser())
            val navMap = elements(doc, "navMap").firstOrNull() ?: return emptyList()
            val dir = PathUtils.parentDir(ncxRelPath)
            val out = ArrayList<TocEntry>()
            walkNcx(hrefToSpine, dir, out, children(navMap, "navPoint"), 0)
            return out
        }

        private fun walkNcx(
            hrefToSpine: Map<String, Int>,
            ncxDir: String,
            out: ArrayList<TocEntry>,
            points: List<Element>,
            level: Int,
        ) {
            for (np in points) {
                // Searches every descendant of the navPoint, including nested ones, and takes the
                // first text element in document order.
                val title = elements(np, "text").firstOrNull()?.text() ?: ""
                val src = elements(np, "content").firstOrNull()?.attr("src") ?: ""
                if (src.isNotEmpty()) {
                    val resolved = PathUtils.resolve(ncxDir, src)
                    val spineIndex = hrefToSpine[resolved]
                    if (spineIndex != null) {
                        out.add(TocEntry(spineIndex, title.ifBlank { "" }, PathUtils.fragment(src), level))
                    }
                }
                // Child navPoints are walked after their parent is added, keeping parents before
                // children in out.
                walkNcx(hrefToSpine, ncxDir, out, children(np, "navPoint"), level + 1)
            }
        }
    }
}
