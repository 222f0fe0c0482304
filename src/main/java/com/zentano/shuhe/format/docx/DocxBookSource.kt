/*
 * Turns a DOCX archive into a list of chapters, each held as cleaned HTML plus plain text, with
 * metadata and a table of contents. `open` checks the zip and rejects macro documents. It reads
 * the XML parts under size caps and copies images into the work directory. It then bundles the
 * style, numbering, relationship and media lookups into one `ParserState`. `parseDocument` walks
 * the body's paragraphs and tables and starts a new chapter at every level-1 heading. The finished
 * instance only serves the precomputed chapters and the running character offsets built in `open`.
 */
package com.zentano.shuhe.format.docx

import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.data.model.BookMeta
import com.zentano.shuhe.data.model.TocEntry
import com.zentano.shuhe.format.BookIndex
import com.zentano.shuhe.format.BookSource
import com.zentano.shuhe.format.HtmlCleaner
import com.zentano.shuhe.format.InternalLink
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/**
 * DOCX 书源：将正文中的段落、表格、标题、列表、图片和链接转换为章节 HTML。
 *
 * 一级标题开启新章节；含宏的文档会被拒绝。
 */
class DocxBookSource private constructor(
    private val workDir: File,
    private val chapters: List<Chapter>,
    override val meta: BookMeta,
    override val toc: List<TocEntry>,
    private val prefixCounts: IntArray,
) : BookSource {
    override val spineCount: Int get() = chapters.size
    override var coverPath: String? = null
        private set
    /**
     * Recomputed on every access by summing the chapters' plain-text lengths, so it always matches
     * the last entry of `prefixCounts`.
     */
    override val totalCharCount: Int get() = chapters.sumOf { it.text.length }
    override val resourceRoot: File get() = workDir
    override fun chapterHtml(index: Int): String = chapters.getOrNull(index)?.html.orEmpty()
    override fun chapterText(index: Int): String = chapters.getOrNull(index)?.text.orEmpty()
    override fun chapterTitle(index: Int): String? = chapters.getOrNull(index)?.title
    override fun chapterBasePath(index: Int) = ""
    /**
     * Returns null for every href; hyperlinks are only emitted for external relationship targets,
     * so chapter HTML carries no internal links to resolve.
     */
    override fun resolveHref(href: String, fromSpineIndex: Int): InternalLink? = null
    override fun spineIndexForRootPath(rootPath: String): Int? = null
    /**
     * `prefixCounts` has one more entry than there are chapters, and out-of-range indices are
     * clamped. With lengths 10 and 20 the array is [0, 10, 30]: index 1 gives 10, index 5 clamps
     * to 30, and -3 clamps to 0.
     */
    override fun charCountBefore(index: Int): Int = prefixCounts.getOrElse(index.coerceIn(0, prefixCounts.lastIndex)) { 0 }
    /**
     * Untitled chapters are left out of `chapterTitles`. The fingerprint joins the title, the text
     * length and the HTML hash, so a change to either content form alters it.
     */
    override fun parseIndex(): BookIndex = BookIndex(
        format = BookFormat.DOCX.id, chapterCount = chapters.size, charCount = totalCharCount,
        prefixCounts = prefixCounts, titles = chapters.withIndex().mapNotNull { (i, c) -> c.title?.let { i to it } }.toMap(),
        toc = toc, structure = chapters.map { "${it.title.orEmpty()}:${it.text.length}:${it.html.hashCode()}" },
    )
    override fun close() = Unit

    /**
     * `html` is the cleaned fragment and `text` is derived from that same fragment, so character
     * counts always follow the cleaned output.
     */
    private data class Chapter(val title: String?, val html: String, val text: String)

    companion object {
        /**
         * `MAX_XML_BYTES` caps each XML part on its own, while `MAX_MEDIA_BYTES` is one budget
         * shared by all extracted images together.
         */
        private const val MAX_ENTRIES = 4096
        private val OFF_VALUES = setOf("0", "false", "off", "none")
        private const val MAX_XML_BYTES = 32 * 1024 * 1024
        private const val MAX_MEDIA_BYTES = 64 * 1024 * 1024

        fun open(
            bookFile: File,
            workDir: File,
            cached: BookIndex? = null,
        ): DocxBookSource {
            require(bookFile.isFile) { "DOCX 文件不存在" }
            workDir.mkdirs()
            return ZipFile(bookFile).use { zip ->
                val entries = zip.entries().asSequence().take(MAX_ENTRIES + 1).toList()
                require(entries.size <= MAX_ENTRIES) { "DOCX 包内文件过多" }
                val names = entries.map { it.name }.toSet()
                require("[Content_Types].xml" in names && "word/document.xml" in names) {
                    "不是有效的 DOCX：缺少 word/document.xml"
                }
                // Macros are rejected in two ways: a VBA project part is present, or the
                // content-types part mentions a macro-enabled type, matched case-insensitively.
                require("word/vbaProject.bin" !in names) { "不支持含宏的 Word 文档" }
                require(!decodeXml(read(zip, "[Content_Types].xml", MAX_XML_BYTES)).contains("macroEnabled", true)) { "不支持含宏的 Word 文档" }
                val document = read(zip, "word/document.xml", MAX_XML_BYTES)
                val styles = readOptional(zip, "word/styles.xml", MAX_XML_BYTES)
                val numbering = readOptional(zip, "word/numbering.xml", MAX_XML_BYTES)
                val rels = readOptional(zip, "word/_rels/document.xml.rels", MAX_XML_BYTES)
                val core = readOptional(zip, "docProps/core.xml", MAX_XML_BYTES)
                // Media must be extracted before parsing, because image rendering looks up
                // relationship targets in the resulting path map.
                val media = extractMedia(zip, entries, workDir)

                val state = ParserState(parseStyles(styles), parseNumbering(numbering), parseRelationships(rels), media)
                val parsed = parseDocument(document, core, state, bookFile.nameWithoutExtension)
                val chapters = parsed.chapters
                // `runningFold` starts at 0 and adds each chapter's text length; for lengths 5, 7
                // and 3 it yields [0, 5, 12, 15].
                val prefix = chapters.runningFold(0) { acc, c -> acc + c.text.length }.toIntArray()
                DocxBookSource(workDir, chapters, parsed.meta, parsed.toc, prefix)
            }
        }

        /**
         * The book title comes from core properties and falls back to the file name, then to a
         * fixed placeholder when both are blank. Creator, language and description stay null
         * unless they are non-blank.
         */
        private fun parseDocument(document: ByteArray, core: ByteArray?, state: ParserState, fileName: String): Parsed {
            val doc = xml(document)
            val body = doc.byLocal("body").firstOrNull() ?: error("DOCX 缺少正文")
            val coreDoc = core?.let(::xml)
            val title = coreDoc?.localText("title")?.takeIf(String::isNotBlank) ?: fileName.ifBlank { "未命名文档" }
            val creator = coreDoc?.localText("creator")?.takeIf(String::isNotBlank)
            val language = coreDoc?.localText("language")?.takeIf(String::isNotBlank)
            val description = coreDoc?.localText("description")?.takeIf(String::isNotBlank)

            val chapters = mutableListOf<Chapter>()
            // These are the mutable state of the walk: the current chapter's title and HTML, the
            // list tag currently open, and whether any level-1 heading was seen.
            var chapterTitle: String? = null
            var html = StringBuilder()
            var activeList: String? = null
            var hasExplicitTitle = false

            // Closes any open list first so the fragment stays well formed. A chapter is emitted
            // only when it has HTML or a title, and both are then reset for the next chapter.
            fun flush() {
                activeList?.let { html.append("</").append(it).append('>'); activeList = null }
                if (html.isNotEmpty() || chapterTitle != null) {
                    val fragment = HtmlCleaner.cleanFragment(html.toString())
                    chapters += Chapter(chapterTitle, fragment, HtmlCleaner.plainText(fragment))
                }
                html = StringBuilder(); chapterTitle = null
            }

            // Paragraphs and tables wrapped in content controls, custom XML, insertions or moves
            // are reached through `visibleChildren`; other wrappers are not descended into.
            body.visibleChildren("p", "tbl").forEach { e ->
                when (e.local()) {
                    "p" -> {
                        val rendered = renderParagraph(e, state)
                        val level = headingLevel(e, state.styles)
                        // Content before the first level-1 heading is flushed as a chapter with a
                        // null title. The heading then opens the next chapter, and its text
                        // becomes the title, or a placeholder when it is blank.
                        if (level == 1) {
                            if (html.isNotEmpty()) flush()
                            hasExplicitTitle = true
                            chapterTitle = rendered.text.ifBlank { "未命名章节" }
                            html.append("<h1>").append(rendered.html).append("</h1>")
                            return@forEach
                        }
                        // Any non-list paragraph ends the open list before its own markup is
                        // appended.
                        activeList?.takeIf { !isList(e) }?.let {
                            html.append("</").append(it).append('>'); activeList = null
                        }
                        // Non-empty paragraphs become headings, list items or `<p>`. Empty plain
                        // paragraphs become `<p><br></p>` to keep vertical spacing, while empty
                        // headings and empty list items are dropped.
                        if (rendered.html.isNotEmpty()) {
                            when {
                                level != null -> html.append("<h").append(level).append('>').append(rendered.html).append("</h").append(level).append('>')
                                isList(e) -> {
                                    val tag = listKind(e, state.numbering)
                                    // Consecutive items of the same kind share one list element,
                                    // and a change of kind closes it and opens another. Bullet,
                                    // bullet, then numbered gives `<ul><li/><li/></ul><ol><li/>`.
                                    if (activeList != tag) { activeList?.let { html.append("</").append(it).append('>') }; html.append('<').append(tag).append('>'); activeList = tag }
                                    html.append("<li>").append(rendered.html).append("</li>")
                                }
                                else -> html.append("<p>").append(rendered.html).append("</p>")
                            }
                        } else if (level == null && !isList(e)) html.append("<p><br></p>")
                    }
                    "tbl" -> { activeList?.let { html.append("</").append(it).append('>'); activeList = null }; html.append(renderTable(e, state)) }
                }
            }
            // If no chapter exists yet and no level-1 heading was seen, the whole document becomes
            // one chapter titled with the book title; otherwise a missing title falls back to a
            // placeholder.
            if (html.isNotEmpty() || chapterTitle != null) {
                if (chapters.isEmpty() && !hasExplicitTitle) chapterTitle = title
                else if (chapterTitle == null) chapterTitle = "前言"
                flush()
            }
            if (chapters.isEmpty()) error("DOCX 没有可读正文")
            // TOC entries point at chapter indices and skip untitled chapters.
            val toc = chapters.mapIndexedNotNull { i, c -> c.title?.let { TocEntry(i, it) } }
            return Parsed(chapters, BookMeta(title, creator, language, BookFormat.DOCX, chapters.sumOf { it.text.length }, chapters.size, description = description), toc)
        }

        /**
         * Builds HTML and plain text side by side. The local `append` recurses through wrapper
         * elements, and any child not listed, such as deleted text or bookmarks, contributes
         * nothing.
         */
        private fun renderParagraph(p: Element, state: ParserState): Rendered {
            val html = StringBuilder(); val text = StringBuilder()
            fun append(node: Element) {
                node.children().forEach { e ->
                    when (e.local()) {
                        "r" -> renderRun(e, state, html, text)
                        "hyperlink" -> {
                            val start = html.length
                            e.children().forEach { if (it.local() == "r") renderRun(it, state, html, text) else append(it) }
                            val target = relTarget(e, state.rels)
                            if (target != null && html.length > start) {
                                // The content rendered since `start` is cut out and re-appended
                                // inside an anchor. This happens only when the target is external
                                // and the link rendered something; otherwise the content stays
                                // unwrapped.
                                val inner = html.substring(start); html.setLength(start); html.append("<a href=\"").append(escapeAttr(target)).append("\">").append(inner).append("</a>")
                            }
                        }
                        "ins", "smartTag", "sdt", "sdtContent", "customXml", "moveTo", "fldSimple" -> append(e)
                    }
                }
            }
            append(p); return Rendered(html.toString(), text.toString())
        }

        /**
         * Content is collected first and formatting is wrapped afterwards, with strike innermost
         * and bold outermost. A bold italic "x" becomes `<strong><em>x</em></strong>`. The plain
         * text receives raw characters, while the HTML receives escaped ones.
         */
        private fun renderRun(run: Element, state: ParserState, html: StringBuilder, text: StringBuilder) {
            val props = run.children().firstOrNull { it.local() == "rPr" }
            val bold = props.has("b"); val italic = props.has("i"); val underline = props.has("u"); val strike = props.has("strike") || props.has("dstrike")
            val before = html.length
            run.children().forEach { e ->
                when (e.local()) {
                    "t" -> { val value = e.wholeText(); html.append(escapeText(value)); text.append(value) }
                    "tab" -> { html.append('\t'); text.append('\t') }
                    "br", "cr" -> { html.append("<br>"); text.append('\n') }
                    "noBreakHyphen" -> { html.append('\u2011'); text.append('\u2011') }
                    "pict", "drawing" -> imageElement(e, state)?.let(html::append)
                }
            }
            // Runs that rendered nothing get no formatting tags at all.
            if (html.length == before) return
            var value = html.substring(before); html.setLength(before)
            if (strike) value = "<s>$value</s>"
            if (underline) value = "<u>$value</u>"
            if (italic) value = "<em>$value</em>"
            if (bold) value = "<strong>$value</strong>"
            html.append(value)
        }

        /**
         * OOXML 布尔标记默认为开启；只有显式 `w:val="0"`/`"false"`/`"off"`（下划线为 `"none"`）才是关闭状态。
         */
        private fun Element?.has(name: String): Boolean = when {
            // `<w:b/>` with no value counts as on and `<w:b w:val="0"/>` (or false/off/none) counts as off; any other
            // value counts as on.
            this == null -> false
            else -> children().any { it.local() == name && it.localAttr("val").let { value -> value.isEmpty() || value !in OFF_VALUES } }
        }

        /**
         * Nested tables render recursively inside their cell. Empty paragraphs in cells are
         * skipped, and each cell's non-empty paragraphs are wrapped in `<p>`.
         */
        private fun renderTable(table: Element, state: ParserState): String {
            val html = StringBuilder("<table>")
            table.visibleChildren("tr").forEach { tr ->
                html.append("<tr>")
                tr.visibleChildren("tc").forEach { tc ->
                    html.append("<td>")
                    tc.visibleChildren("p", "tbl").forEach { block ->
                        if (block.local() == "tbl") html.append(renderTable(block, state))
                        else renderParagraph(block, state).takeIf { it.html.isNotEmpty() }?.let { html.append("<p>").append(it.html).append("</p>") }
                    }
                    html.append("</td>")
                }
                html.append("</tr>")
            }
            return html.append("</table>").toString()
        }

        private fun imageElement(node: Element, state: ParserState): String? {
            // The image id comes from a DrawingML blip's embed id, then its link id when the embed
            // is blank, then a VML imagedata id. `first()` cannot fail here, because the
            // `firstOrNull` in the same chain was already non-null.
            val id = node.byLocal("blip").firstOrNull()?.localAttr("embed")?.ifBlank { node.byLocal("blip").first().localAttr("link") }
                ?: node.byLocal("imagedata").firstOrNull()?.localAttr("id")
            val rel = id?.let(state.rels::get) ?: return null
            // Relationship targets are relative to `word/`, and the media map holds keys both with
            // and without that prefix. A target `media/image1.png` therefore finds
            // `docx-media/image1.png`.
            val path = state.media[rel.target.removePrefix("./")] ?: return null
            val alt = node.byLocal("docPr").firstOrNull()?.attr("descr").orEmpty()
            return "<img src=\"${escapeAttr(path)}\" alt=\"${escapeAttr(alt)}\">"
        }

        private fun relTarget(node: Element, rels: Map<String, Relationship>): String? {
            // `localAttr` matches the id under any namespace prefix. Only relationships marked
            // external yield a target, so internal relationships produce no link.
            val relation = rels[node.localAttr("id").ifBlank { node.attr("id") }] ?: return null
            return relation.target.takeIf { relation.external }
        }

        /**
         * The level is chosen in this order: a style name like "heading 2", then the paragraph's
         * own outlineLvl or the style's, then a styleId like "Heading3". An outline value of 0
         * gives level 1, which starts a chapter, and values outside 0..5 are ignored. Only the
         * paragraph's own style entry is consulted.
         */
        private fun headingLevel(p: Element, styles: Map<String, StyleInfo>): Int? {
            val props = p.children().firstOrNull { it.local() == "pPr" } ?: return null
            val styleId = props.children().firstOrNull { it.local() == "pStyle" }?.localAttr("val")
            val style = styleId?.let(styles::get)
            Regex("heading\\s*([1-6])").find(style?.name.orEmpty().lowercase())?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
            val direct = props.children().firstOrNull { it.local() == "outlineLvl" }?.localAttr("val")?.toIntOrNull() ?: style?.outline
            return direct?.takeIf { it in 0..5 }?.plus(1)
                ?: Regex("heading\\s*([1-6])").find(styleId.orEmpty().lowercase())?.groupValues?.get(1)?.toIntOrNull()
        }

        private fun isList(p: Element): Boolean = p.children().firstOrNull { it.local() == "pPr" }?.children()?.any { it.local() == "numPr" } == true
        /**
         * Only a numbering format of exactly "bullet" yields `ul`; unknown ids, missing formats
         * and every numbered format give `ol`. The paragraph's list level is not read, so nested
         * lists come out flat.
         */
        private fun listKind(p: Element, numbering: Map<String, String>): String {
            val id = p.children().firstOrNull { it.local() == "pPr" }?.children()?.firstOrNull { it.local() == "numPr" }
                ?.children()?.firstOrNull { it.local() == "numId" }?.localAttr("val")
            return if (numbering[id] == "bullet") "ul" else "ol"
        }

        /**
         * Maps each styleId to its display name and outline level, and skips styles with no id.
         */
        private fun parseStyles(bytes: ByteArray?): Map<String, StyleInfo> {
            if (bytes == null) return emptyMap()
            return xml(bytes).byLocal("style").mapNotNull { style ->
                val id = style.localAttr("styleId").ifBlank { style.attr("styleId") }.ifEmpty { return@mapNotNull null }
                id to StyleInfo(style.children().firstOrNull { it.local() == "name" }?.localAttr("val"), style.children().firstOrNull { it.local() == "pPr" }?.children()?.firstOrNull { it.local() == "outlineLvl" }?.localAttr("val")?.toIntOrNull())
            }.toMap()
        }

        private fun parseNumbering(bytes: ByteArray?): Map<String, String> {
            if (bytes == null) return emptyMap()
            // `num` elements point at an `abstractNum`, whose first `numFmt` anywhere inside it
            // decides the format. So numId maps to abstractNumId, which maps to that format
            // string.
            val doc = xml(bytes); val fmtByAbstract = doc.byLocal("abstractNum").associate { a -> a.localAttr("abstractNumId").ifBlank { a.attr("abstractNumId") } to a.byLocal("numFmt").firstOrNull()?.localAttr("val").orEmpty() }
            return doc.byLocal("num").associate { n -> n.localAttr("numId").ifBlank { n.attr("numId") } to fmtByAbstract[n.children().firstOrNull { it.local() == "abstractNumId" }?.localAttr("val")].orEmpty() }
        }

        private fun parseRelationships(bytes: ByteArray?): Map<String, Relationship> {
            if (bytes == null) return emptyMap()
            // Attributes are read by their plain names with a lowercase fallback. A relationship
            // missing either its id or its target is dropped.
            return xml(bytes).byLocal("Relationship").mapNotNull { r ->
                val id = r.attr("Id").ifBlank { r.attr("id") }.ifBlank { return@mapNotNull null }
                val target = r.attr("Target").ifBlank { r.attr("target") }.ifBlank { return@mapNotNull null }
                id to Relationship(target, r.attr("TargetMode").equals("External", true))
            }.toMap()
        }

        /**
         * File names are reduced to `[A-Za-z0-9._-]`, so `word/media/image 1.png` is written as
         * `image_1.png`, and names without a dot are skipped.
         */
        private fun extractMedia(zip: ZipFile, entries: List<ZipEntry>, workDir: File): Map<String, String> {
            val mediaDir = File(workDir, "docx-media").apply { mkdirs() }
            var total = 0L
            return entries.asSequence().filterNot(ZipEntry::isDirectory).filter { it.name.startsWith("word/media/") }.mapNotNull { entry ->
                val name = entry.name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
                if (name.isBlank() || '.' !in name) return@mapNotNull null
                // Each read is capped at the budget still unused. After 60 MiB have been written,
                // the next image may be at most 4 MiB, and once the budget is spent any non-empty
                // image fails.
                val bytes = read(zip, entry.name, (MAX_MEDIA_BYTES - total).coerceIn(0, MAX_MEDIA_BYTES.toLong()).toInt())
                total += bytes.size
                require(total <= MAX_MEDIA_BYTES) { "DOCX 图片资源过大" }
                File(mediaDir, name).writeBytes(bytes)
                // Each file is registered under two keys, its path relative to `word/` and its
                // full zip path, both pointing at the same relative output path.
                listOf(entry.name.removePrefix("word/") to "docx-media/$name", entry.name to "docx-media/$name")
            }.flatten().toMap()
        }

        /**
         * Counts bytes as they stream in 32 KiB chunks and fails as soon as the count passes
         * `max`, so the entry's declared size is never relied on.
         */
        private fun read(zip: ZipFile, name: String, max: Int): ByteArray {
            val entry = zip.getEntry(name) ?: error("DOCX 缺少 $name")
            return zip.getInputStream(entry).use { input ->
                val out = ByteArrayOutputStream(); val buffer = ByteArray(32 * 1024); var total = 0
                while (true) { val n = input.read(buffer); if (n < 0) break
                    total += n; require(total <= max) { "DOCX 的 $name 超过限制" }; out.write(buffer, 0, n)
                }
                out.toByteArray()
            }
        }
        /**
         * Returns null when the part is absent, but applies the same size cap as `read` when it
         * exists.
         */
        private fun readOptional(zip: ZipFile, name: String, max: Int): ByteArray? = zip.getEntry(name)?.let { read(zip, name, max) }
        /**
         * Keeps document order and recursively unwraps container elements. Children that match
         * neither the requested names nor the container list are dropped.
         */
        private fun Element.visibleChildren(vararg names: String): List<Element> = children().flatMap { e ->
            when {
                e.local() in names -> sequenceOf(e)
                e.local() in setOf("sdt", "sdtContent", "customXml", "ins", "smartTag", "moveTo") -> e.visibleChildren(*names).asSequence()
                else -> emptySequence()
            }
        }
        /**
         * Matches an attribute by its name after any prefix, so `w:val` and `val` both match; the
         * first match wins, and a missing attribute gives an empty string.
         */
        private fun Element.localAttr(name: String) = attributes().firstOrNull { it.key.substringAfterLast(':') == name }?.value.orEmpty()
        /**
         * A byte-order mark decides UTF-16 first. Without one, the first four bytes are compared
         * with fixed patterns for each UTF-16 byte order. Otherwise the encoding declaration is
         * read from the first 1024 bytes, defaulting to UTF-8.
         */
        private fun decodeXml(bytes: ByteArray): String {
            val bom = bytes.take(4).map { it.toInt() and 0xff }
            val charset = when {
                bom.take(2) == listOf(0xff, 0xfe) -> Charsets.UTF_16LE
                bom.take(2) == listOf(0xfe, 0xff) -> Charsets.UTF_16BE
                bom == listOf(0x3c, 0x00, 0x3f, 0x00) -> Charsets.UTF_16LE
                bom == listOf(0x00, 0x3c, 0x00, 0x3f) -> Charsets.UTF_16BE
                else -> {
                    val ascii = String(bytes, 0, minOf(bytes.size, 1024), Charsets.ISO_8859_1)
                    Charset.forName(Regex("<\\?xml\\s[^?]*encoding\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(ascii)?.groupValues?.get(1) ?: "UTF-8")
                }
            }
            // Malformed or unmappable bytes throw instead of being replaced. A leading UTF-8
            // byte-order mark survives decoding and is removed afterwards.
            val decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            return decoder.decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
        }
        /**
         * Any DOCTYPE or ENTITY declaration fails the part before parsing. The XML parser keeps
         * prefixed tag names such as `w:p`, which is why the lookups here match on local names.
         */
        private fun xml(bytes: ByteArray) = decodeXml(bytes).let { text ->
            require(!text.contains("<!DOCTYPE", true) && !text.contains("<!ENTITY", true)) { "DOCX XML 不允许外部实体" }
            Jsoup.parse(text, "", Parser.xmlParser())
        }
        private fun Element.byLocal(name: String) = allElements.filter { it.local() == name }
        private fun Element.local() = tagName().substringAfterLast(':')
        /**
         * Takes the first element anywhere with that local name, so `dc:title` matches "title",
         * and returns its text trimmed.
         */
        private fun Element.localText(name: String) = byLocal(name).firstOrNull()?.wholeText()?.trim()
        /**
         * The ampersand is replaced first so that the entities added afterwards are not escaped
         * twice.
         */
        private fun escapeText(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        /**
         * Also escapes double quotes, because every attribute built here is double-quoted.
         */
        private fun escapeAttr(value: String) = escapeText(value).replace("\"", "&quot;")

        private data class Parsed(val chapters: List<Chapter>, val meta: BookMeta, val toc: List<TocEntry>)
        /**
         * Built once per `open` and only read during parsing; `media` maps zip paths to paths
         * relative to the work directory.
         */
        private data class ParserState(val styles: Map<String, StyleInfo>, val numbering: Map<String, String>, val rels: Map<String, Relationship>, val media: Map<String, String>)
        private data class StyleInfo(val name: String?, val outline: Int?)
        private data class Relationship(val target: String, val external: Boolean)
        private data class Rendered(val html: String, val text: String)
    }
}
