/*
 * Turns an FB2 XML file into a BookSource. open parses the file once with jsoup's XML parser and
 * flattens its bodies and sections into a list of chapter elements in document order. It also maps
 * element ids to chapter indices, writes inline base64 binaries to workDir/media, and builds
 * metadata, a table of contents and character prefix sums. Afterwards Render turns one chapter
 * element into HTML on demand, behind small LRU caches. The fb2-<chapter>#<anchor> links that
 * Render writes are turned back into InternalLink by resolveHref.
 */
package com.zentano.shuhe.format.fb2

import com.zentano.shuhe.data.Base64Codec
import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.BookMeta
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.format.BookIndex
import com.zentano.shuhe.format.BookSource
import com.zentano.shuhe.format.HtmlCleaner
import com.zentano.shuhe.format.InternalLink
import java.io.File
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser

/**
 * The constructor is private, so instances come only from open. open guarantees that chapters is
 * non-empty and that prefixCounts has chapters.size + 1 entries. The parsed jsoup tree stays in
 * memory because chapters are rendered lazily.
 */
class Fb2BookSource private constructor(
    private val workDir: File,
    private val chapters: List<Element>,
    private val anchors: Map<String, Int>,
    private val binaries: Map<String, String>,
    private val titles: Map<Int, String>,
    override val meta: BookMeta,
    override val toc: List<TocEntry>,
    override val coverPath: String?,
    private val prefixCounts: IntArray,
) : BookSource {

    override val spineCount: Int get() = chapters.size
    override val resourceRoot: File get() = workDir
    override val totalCharCount: Int get() = prefixCounts.lastOrNull() ?: 0
    /**
     * The index is clamped. For example, chapter lengths 100 and 250 give [0, 100, 350], so
     * charCountBefore(1) = 100, charCountBefore(-2) = 0 and charCountBefore(9) = 350.
     */
    override fun charCountBefore(index: Int): Int =
        prefixCounts.getOrElse(index.coerceIn(0, prefixCounts.size - 1)) { 0 }

    private val render = Render(binaries, anchors)
    /**
     * The third argument true makes this map access-ordered, and removeEldestEntry drops the least
     * recently used entry once it holds more than 4. The result is a four-chapter LRU cache.
     */
    private val htmlCache = object : LinkedHashMap<Int, String>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<Int, String>) = size > 4
    }
    private val textCache = object : LinkedHashMap<Int, String>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<Int, String>) = size > 4
    }

    /**
     * An out-of-range index returns "" without touching the cache. A cache hit skips rendering
     * entirely.
     */
    override fun chapterHtml(index: Int): String {
        val chapter = chapters.getOrNull(index) ?: return ""
        htmlCache[index]?.let { return it }
        return render.chapter(chapter).also { htmlCache[index] = it }
    }

    /**
     * Text is derived from chapterHtml, so a miss here can also fill htmlCache for the same index.
     */
    override fun chapterText(index: Int): String {
        chapters.getOrNull(index) ?: return ""
        textCache[index]?.let { return it }
        return HtmlCleaner.plainText(chapterHtml(index)).also { textCache[index] = it }
    }

    override fun chapterTitle(index: Int): String? = titles[index]

    override fun chapterBasePath(index: Int): String = ""

    /**
     * Reverses the href format that Render.link writes. "fb2-3#n1" gives chapter 3 with fragment
     * "n1", and "fb2-3" gives a null fragment. Another prefix, a non-numeric chapter or an
     * out-of-range chapter returns null.
     */
    override fun resolveHref(href: String, fromSpineIndex: Int): InternalLink? {
        if (!href.startsWith(HREF_PREFIX)) return null
        val body = href.removePrefix(HREF_PREFIX)
        val chapter = body.substringBefore('#').toIntOrNull() ?: return null
        if (chapter !in chapters.indices) return null
        val fragment = body.substringAfter('#', "")
        return InternalLink(chapter, fragment.ifEmpty { null })
    }

    /**
     * Only cached strings are dropped; the media files stay in workDir and the next open reuses
     * them.
     */
    override fun close() {
        htmlCache.clear()
        textCache.clear()
    }

    /**
     * The format, chapterCount, prefixCounts size and structure written here are exactly what open
     * compares. Passing this index back as cached therefore skips the counting pass.
     */
    override fun parseIndex(): BookIndex = BookIndex(
        format = BookFormat.FB2.id,
        chapterCount = chapters.size,
        charCount = totalCharCount,
        prefixCounts = prefixCounts,
        titles = titles,
        toc = toc,
        structure = listOf("chapters=${chapters.size}"),
    )

    companion object {
        private const val HREF_PREFIX = "fb2-"
        private const val MEDIA_DIR = "media"
        private const val COVER_TAG = "coverpage"

        // Throws IllegalArgumentException when the document has no root element, no body, or no
        // readable chapter.
        fun open(bookFile: File, workDir: File, cached: BookIndex? = null): Fb2BookSource {
            val doc = Jsoup.parse(bookFile, null, "", Parser.xmlParser())
            val root = doc.children().firstOrNull()
                ?: throw IllegalArgumentException("不是有效的 FB2：文档为空")
            // Every body element is read in document order at any depth, so a second body also
            // yields chapters after the first.
            val bodies = root.descendants("body")
            require(bodies.isNotEmpty()) { "不是有效的 FB2：没有 body" }

            val chapters = ArrayList<Element>(64)
            val titles = HashMap<Int, String>()
            val toc = ArrayList<TocEntry>(64)

            for (body in bodies) {
                // Children before the first section form the body's own text. The body becomes a
                // chapter only if that part holds an image or non-blank text, and rendering it
                // skips its sections. Its TOC entry is added even without a title and is removed
                // later by the isNotBlank filter.
                val intro = body.children().takeWhile { !it.tagName().equals("section", true) }
                if (intro.any { localName(it) == "image" || it.hasContent() }) {
                    body.titleOf()?.let { title -> titles[chapters.size] = title }
                    toc.add(TocEntry(chapters.size, body.titleOf().orEmpty(), null, 0))
                    chapters.add(body)
                }
                for (section in body.children().filter { it.tagName().equals("section", true) }) {
                    collect(section, 0, chapters, titles, toc)
                }
            }
            require(chapters.isNotEmpty()) { "不是有效的 FB2：没有可读的章节" }

            val anchors = HashMap<String, Int>()
            // Duplicate ids keep the earliest chapter because of putIfAbsent.
            chapters.forEachIndexed { index, section -> collectAnchors(section, index, anchors) }

            val binaries = extractBinaries(root, workDir)

            val meta = buildMeta(root, bookFile)
            // This must equal the structure written by parseIndex; together with the counts, it
            // decides whether a cached index fits this file.
            val structure = listOf("chapters=${chapters.size}")
            val reusable = cached?.takeIf {
                it.format == BookFormat.FB2.id &&
                    it.chapterCount == chapters.size &&
                    it.prefixCounts?.size == chapters.size + 1 &&
                    it.structure == structure
            }
            // Counting renders every chapter once: counts[i + 1] = counts[i] + plain-text length
            // of chapter i.
            val prefixCounts = reusable?.prefixCounts ?: run {
                val render = Render(binaries, anchors)
                IntArray(chapters.size + 1).also { counts ->
                    for (i in chapters.indices) {
                        counts[i + 1] = counts[i] + HtmlCleaner.plainText(render.chapter(chapters[i])).length
                    }
                }
            }

            // buildMeta leaves both counts at 0, so they are filled here.
            return Fb2BookSource(
                workDir = workDir,
                chapters = chapters,
                anchors = anchors,
                binaries = binaries,
                titles = titles,
                meta = meta.copy(
                    charCount = prefixCounts.last(),
                    chapterCount = chapters.size,
                ),
                toc = toc.filter { it.title.isNotBlank() },
                coverPath = coverRelative(root, binaries),
                prefixCounts = prefixCounts,
            )
        }

        // Chapters are appended in pre-order, so a parent section always gets a lower index than
        // its children. A section without content of its own is not a chapter, and its child
        // sections are collected at the same depth instead of one level deeper. Only titled
        // chapters get a titles entry and a TOC entry.
        private fun collect(
            section: Element,
            depth: Int,
            chapters: MutableList<Element>,
            titles: MutableMap<Int, String>,
            toc: MutableList<TocEntry>,
        ) {
            if (!section.hasContent()) {
                // 没有正文的节：本身不成章，继续取子节。
                for (child in section.children()) {
                    if (child.tagName().equals("section", true)) collect(child, depth, chapters, titles, toc)
                }
                return
            }
            section.titleOf()?.let { title ->
                titles[chapters.size] = title
                toc.add(TocEntry(chapters.size, title, null, depth))
            }
            chapters.add(section)
            for (child in section.children()) {
                if (child.tagName().equals("section", true)) collect(child, depth + 1, chapters, titles, toc)
            }
        }

        /** 节（不含嵌套子节）里是否有正文——非空白文本或图片。按本地名比较，见 [localName]。 */
        private fun Element.hasContent(): Boolean {
            // Title elements are walked like any other child, so a section holding only a title
            // still counts as having content.
            var found = false
            fun walk(element: Element) {
                for (node in element.childNodes()) {
                    when {
                        node is TextNode && node.wholeText.isNotBlank() -> found = true
                        node is Element -> when (localName(node)) {
                            "section" -> Unit  // 子节单独成章
                            "image" -> found = true
                            else -> walk(node)
                        }
                    }
                }
            }
            walk(this)
            return found
        }

        // Only a direct title child is used. The result is null when the collapsed text is empty
        // or longer than 60 characters, so such a chapter gets neither a title nor a TOC entry.
        private fun Element.titleOf(): String? {
            val title = children().firstOrNull { localName(it) == "title" } ?: return null
            // 合并空白。
            return title.text().trim().replace(Regex("\\s+"), " ").takeIf { it.isNotEmpty() && it.length <= 60 }
        }

        // Recursion stops at child sections, so their ids stay with their own chapter.
        private fun collectAnchors(element: Element, chapter: Int, out: MutableMap<String, Int>) {
            element.id().takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it, chapter) }
            for (child in element.children()) {
                if (!child.tagName().equals("section", true)) collectAnchors(child, chapter, out)
            }
        }

        // Reads the first title-info and publish-info anywhere in the document. The title falls
        // back to the file name without extension, the date falls back from year to title-info
        // date, and the identifier falls back from isbn to the first id element.
        private fun buildMeta(root: Element, bookFile: File): BookMeta {
            val info = root.descendants("title-info").firstOrNull()
            val publish = root.descendants("publish-info").firstOrNull()
            return BookMeta(
                title = info?.childText("book-title") ?: bookFile.nameWithoutExtension,
                author = info?.let { authors(it) },
                language = info?.childText("lang"),
                format = BookFormat.FB2,
                charCount = 0,
                chapterCount = 0,
                publisher = publish?.childText("publisher"),
                publishedDate = publish?.descendants("year")?.firstOrNull()?.text()?.trim()
                    ?.ifEmpty { null } ?: info?.childText("date"),
                identifier = publish?.childText("isbn") ?: root.descendants("id").firstOrNull()?.text()?.trim()?.ifEmpty { null },
                description = info?.childText("annotation"),
            )
        }

        // Searches all descendants, not only direct children, and returns null when the text is
        // blank.
        private fun Element.childText(name: String): String? =
            descendants(name).firstOrNull()?.text()?.trim()?.ifEmpty { null }

        // Each author is their first, middle and last name joined by spaces, or the nickname when
        // none of those exist. Authors with no name at all are dropped, and the rest are joined
        // with ", ".
        private fun authors(info: Element): String? {
            val names = info.descendants("author").mapNotNull { author ->
                val parts = listOf("first-name", "middle-name", "last-name").mapNotNull { author.childText(it) }
                parts.joinToString(" ").ifEmpty { author.childText("nickname") }
            }
            return names.takeIf { it.isNotEmpty() }?.joinToString(", ")
        }

        /**
         * 把内联的 `<binary>`（base64）解码写到 [workDir]/media，已存在的文件直接复用；解码或写入失败的跳过。
         * 返回 binary id → 相对书根的路径，供章节渲染和封面使用。
         */
        private fun extractBinaries(root: Element, workDir: File): Map<String, String> {
            val out = HashMap<String, String>()
            val dir = File(workDir, MEDIA_DIR)
            val used = HashSet<String>()
            for (binary in root.descendants("binary")) {
                val id = binary.attr("id").trim()
                if (id.isEmpty()) continue
                // Names are derived in document order, so reopening the same book maps each id to
                // the same file, and a file already on disk is reused without decoding.
                val fileName = uniqueName(safeName(id), used)
                val target = File(dir, fileName)
                // On a decode or write failure the id stays out of the map, so images that refer
                // to it are omitted.
                val written = target.isFile || run {
                    val data = Base64Codec.decode(binary.wholeText()) ?: return@run false
                    dir.mkdirs()
                    runCatching { target.writeBytes(data) }.isSuccess
                }
                if (written) out[id] = "$MEDIA_DIR/$fileName"
            }
            return out
        }

        // For example, once "img.png" is taken, later requests give "img.png.1" and then
        // "img.png.2".
        private fun uniqueName(name: String, used: MutableSet<String>): String {
            if (used.add(name)) return name
            var i = 1
            while (!used.add("$name.$i")) i++
            return "$name.$i"
        }

        // Any character other than a letter, digit, '.', '-' or '_' becomes '_', and the name is
        // cut to 120 characters, so "cover image.jpg" becomes "cover_image.jpg". Different ids can
        // collapse to one name, which uniqueName then separates.
        private fun safeName(id: String): String =
            id.map { if (it.isLetterOrDigit() || it == '.' || it == '-' || it == '_') it else '_' }
                .joinToString("")
                .take(120)

        // Returns null when there is no coverpage, no image inside it, no "#id" reference, or the
        // binary was not extracted.
        private fun coverRelative(root: Element, binaries: Map<String, String>): String? {
            val coverpage = root.descendants(COVER_TAG).firstOrNull() ?: return null
            val image = coverpage.descendants("image").firstOrNull() ?: return null
            val id = hrefId(image) ?: return null
            return binaries[id]
        }

        /** 取 `l:href`/`xlink:href`/`href` 中第一个非空的，返回 `#` 之后的 id。 */
        private fun hrefId(element: Element): String? {
            fun pick(elem: Element): String? =
                elem.attr("l:href").ifEmpty { elem.attr("xlink:href") }.ifEmpty { elem.attr("href") }
            // An href without '#' leaves an empty remainder, which becomes null.
            return pick(element)?.substringAfter('#', "")?.ifEmpty { null }
        }

        /** 按本地名取后代，不含自身。 */
        private fun Element.descendants(name: String): List<Element> =
            allElements.filter { localName(it) == name && it !== this }

        /** 去掉命名空间前缀并转小写（`fb2:p`/`l:p` → `p`）。 */
        private fun localName(element: Element): String =
            element.tagName().substringAfterLast(':').lowercase()
    }

    /** FB2 → HTML：按元素映射出可读结构，脚注走应用内跳转，图片指向拆出的 media 文件。 */
    private class Render(
        private val binaries: Map<String, String>,
        private val anchors: Map<String, Int>,
    ) {
        /**
         * Renders only the element's children, not the element itself, and the result then goes
         * through HtmlCleaner.cleanFragment.
         */
        fun chapter(section: Element): String {
            val sb = StringBuilder(8 * 1024)
            children(section, sb)
            return HtmlCleaner.cleanFragment(sb.toString())
        }

        private fun children(element: Element, sb: StringBuilder) {
            for (node in element.childNodes()) append(node, sb)
        }

        private fun append(node: Node, sb: StringBuilder) {
            if (node is TextNode) {
                sb.append(escape(node.wholeText))  // 保留原空白
            } else if (node is Element) {
                element(node, sb)
            }
        }

        /**
         * Local names are lowercase, so matching ignores prefix and case. Unknown tags are
         * unwrapped, keeping their content.
         */
        private fun element(el: Element, sb: StringBuilder) {
            when (localName(el)) {
                "p" -> block(sb, "p", el)
                "v" -> block(sb, "p", el, "fb2-v")
                "stanza" -> block(sb, "div", el, "fb2-stanza")
                "epigraph" -> block(sb, "blockquote", el, "fb2-epigraph")
                "poem" -> block(sb, "div", el, "fb2-poem")
                "cite" -> block(sb, "blockquote", el, "fb2-cite")
                "annotation" -> block(sb, "blockquote", el, "fb2-annotation")
                "text-author" -> block(sb, "p", el, "fb2-author")
                "date" -> block(sb, "p", el, "fb2-date")
                "subtitle" -> heading(sb, "h3", el)
                "title" -> heading(sb, "h2", el)
                "empty-line" -> sb.append("<br/>")
                "emphasis" -> block(sb, "em", el)
                "strong" -> block(sb, "strong", el)
                "strikethrough" -> block(sb, "s", el)
                "sub" -> block(sb, "sub", el)
                "sup" -> block(sb, "sup", el)
                "code" -> block(sb, "code", el)
                "style" -> block(sb, "span", el)
                "image" -> image(el, sb)
                "a" -> link(el, sb)
                "table" -> block(sb, "table", el)
                "td" -> block(sb, "td", el)
                "th" -> block(sb, "th", el)
                "tr" -> block(sb, "tr", el)
                "section" -> Unit  // 嵌套的 section 单独成章，正文里出现就跳过。
                "binary" -> Unit   // base64 数据不进正文。
                else -> children(el, sb)
            }
        }

        /**
         * Only element children are visited. For example, <title><p>Part I</p><p>Storm</p></title>
         * becomes <h2>Part I Storm</h2>.
         */
        private fun heading(sb: StringBuilder, tag: String, el: Element) {
            sb.append('<').append(tag)
            val id = el.id()
            if (id.isNotBlank()) sb.append(" id=\"").append(escapeAttr(id)).append('"')
            sb.append('>')
            // 子行合并——标题里的 p 之间补一个空格而不是换行。
            var first = true
            for (child in el.children()) {
                if (localName(child) == "p" || localName(child) == "subtitle") {
                    if (!first) sb.append(' ')
                    children(child, sb)
                } else {
                    append(child, sb)
                }
                first = false
            }
            sb.append("</").append(tag).append('>')
        }

        /**
         * The id is escaped. cls is always one of the fixed names from element and is written as
         * is.
         */
        private fun block(sb: StringBuilder, tag: String, el: Element, cls: String? = null) {
            sb.append('<').append(tag)
            val id = el.id()
            if (id.isNotBlank()) sb.append(" id=\"").append(escapeAttr(id)).append('"')
            if (cls != null) sb.append(" class=\"").append(cls).append('"')
            sb.append('>')
            children(el, sb)
            sb.append("</").append(tag).append('>')
        }

        /**
         * Emits nothing when the href has no id or its binary was not extracted.
         */
        private fun image(el: Element, sb: StringBuilder) {
            val id = hrefId(el) ?: return
            val src = binaries[id] ?: return
            sb.append("<img src=\"").append(escapeAttr(src)).append("\" alt=\"\"/>")
        }

        /**
         * For example, href "#n1", with n1 in chapter 5, becomes fb2-5#n1. An unknown anchor or an
         * empty href keeps only the text, and any other href is copied escaped. A type such as
         * "note" adds class fb2-link-note.
         */
        private fun link(el: Element, sb: StringBuilder) {
            val href = el.attr("l:href").ifEmpty { el.attr("xlink:href") }.ifEmpty { el.attr("href") }
            if (href.startsWith("#")) {
                val anchor = href.substring(1)
                val chapter = anchors[anchor]
                if (chapter == null) {
                    // 锚点不在任何章节里：链接作废，文字留着。
                    children(el, sb)
                    return
                }
                sb.append("<a href=\"").append(HREF_PREFIX).append(chapter).append('#').append(escapeAttr(anchor)).append('"')
            } else if (href.isNotEmpty()) {
                sb.append("<a href=\"").append(escapeAttr(href)).append('"')
            } else {
                children(el, sb)
                return
            }
            el.attr("type").takeIf { it.isNotBlank() }?.let { sb.append(" class=\"fb2-link-").append(escapeAttr(it)).append('"') }
            sb.append('>')
            children(el, sb)
            sb.append("</a>")
        }

        private fun escape(text: String): String {
            val sb = StringBuilder(text.length + 8)
            for (c in text) when (c) {
                '<' -> sb.append("&lt;"); '>' -> sb.append("&gt;"); '&' -> sb.append("&amp;")
                else -> sb.append(c)
            }
            return sb.toString()
        }

        /**
         * Quotes are escaped as well because every attribute value here is written inside double
         * quotes.
         */
        private fun escapeAttr(text: String): String {
            val sb = StringBuilder(text.length + 8)
            for (c in text) when (c) {
                '<' -> sb.append("&lt;"); '>' -> sb.append("&gt;"); '&' -> sb.append("&amp;"); '"' -> sb.append("&quot;")
                else -> sb.append(c)
            }
            return sb.toString()
        }
    }
}
