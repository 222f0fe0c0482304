/*
 * Sanitizes HTML fragments with Jsoup and extracts or measures their text. cleanFragment parses
 * the input, collapses single-image svg wrappers into img elements, drops every element matched by
 * REMOVE_SELECTOR, then strips attributes from each remaining element using isScriptableUrl and an
 * on-prefix test. plainText and textLengthOf walk the parsed tree recursively and look only at
 * text nodes. The object holds no mutable state, only two constant lookups.
 */
package com.zentano.shuhe.format

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

object HtmlCleaner {

    /**
     * 清洗一段 HTML 片段并返回 body 内净化后的 HTML。
     *
     * 顺序是有意的：先把「单图封面页」的 `<svg><image/></svg>` 折叠成 `<img>`，再删脚本/样式等
     * 黑名单元素，保证折叠后的 `<img>` 不会被误删。随后去掉所有 `on*` 事件属性，以及
     * 链接类属性（href/src/xlink:href 等）中指向 `javascript:`/`vbscript:` 或非图片 `data:` 的地址。
     */
    fun cleanFragment(html: String): String {
        if (html.isBlank()) return ""
        val doc = Jsoup.parse(html)
        unwrapSingleImageSvg(doc)
        doc.select(REMOVE_SELECTOR).remove()
        for (element in doc.getAllElements()) {
            // filter and map build new lists eagerly, so removeAttr runs only after every
            // attribute has been checked. Any key beginning with "on", in any case, is dropped.
            element.attributes().asList()
                .filter { it.key.startsWith("on", ignoreCase = true) || isScriptableUrl(it.key, it.value) }
                .map { it.key }
                .forEach { element.removeAttr(it) }
        }
        // A missing body yields an empty string instead of null.
        return doc.body()?.html().orEmpty()
    }

    private fun isScriptableUrl(key: String, value: String): Boolean {
        // Keys are lowercased before lookup, so "HREF" matches.
        if (key.lowercase() !in URL_ATTRIBUTES) return false
        // Dropping every char at or below space defeats padding, e.g. " Java\tScript:x" becomes
        // "javascript:x". "data:image/png;…" survives, while "data:text/html,…" is removed.
        val normalized = value.filter { it > ' ' }.lowercase()
        return normalized.startsWith("javascript:") ||
            normalized.startsWith("vbscript:") ||
            (normalized.startsWith("data:") && !normalized.startsWith("data:image/"))
    }

    /**
     * EPUB 单图封面常见写法：封面章节正文只有一个 `<svg>`，其中套一个 `<image>`。
     * 这里把恰好含 1 个 image/img 的 `<svg>` 折叠成 `<img>`，否则它会随 svg 一起被黑名单删掉。
     */
    private fun unwrapSingleImageSvg(doc: Document) {
        for (svg in doc.select("svg")) {
            val images = svg.select("image, img")
            // An svg with zero or several images is left as is and deleted later with the
            // blacklist.
            if (images.size != 1) continue
            val image = images.first() ?: continue
            // href 优先级：旧版 xlink:href > SVG2 的 href > <img> 自身的 src
            val src = image.attr("xlink:href").ifBlank { null }
                ?: image.attr("href").ifBlank { null }
                ?: image.attr("src").ifBlank { null }
                ?: continue
            val img = Element("img").attr("src", src)
            val alt = image.attr("alt")
            if (alt.isNotBlank()) img.attr("alt", alt)
            svg.replaceWith(img)
        }
    }

    /**
     * Text nodes are joined with no separators, so "<p>a</p><p>b</p>" gives "ab".
     */
    fun plainText(html: String): String {
        if (html.isBlank()) return ""
        val doc = Jsoup.parse(html)
        val body = doc.body() ?: return ""
        val sb = StringBuilder(html.length)
        appendVisibleText(body, sb)
        return sb.toString()
    }

    /**
     * Counts exactly what appendVisibleText would append, so on a body it equals plainText's
     * length without building the string.
     */
    internal fun textLengthOf(node: org.jsoup.nodes.Node): Int {
        return when (node) {
            is TextNode -> node.wholeText.length
            is Element -> {
                var total = 0
                for (i in 0 until node.childNodeSize()) {
                    total += textLengthOf(node.childNode(i))
                }
                total
            }
            else -> 0
        }
    }

    private fun appendVisibleText(node: org.jsoup.nodes.Node, sb: StringBuilder) {
        when (node) {
            is TextNode -> sb.append(node.wholeText)
            is Element -> {
                for (i in 0 until node.childNodeSize()) {
                    appendVisibleText(node.childNode(i), sb)
                }
            }
        }
    }

    /**
     * Joined with commas into one selector, so a single select call finds every listed tag.
     */
    private val REMOVE_SELECTOR = listOf(
        "script", "style", "link", "meta", "base",
        "iframe", "frame", "frameset",
        "object", "embed", "applet",
        "form", "input", "button", "select", "textarea",
        "noscript",
        "canvas",
        // 注意：单图 `<svg>` 已由 unwrapSingleImageSvg 折叠成 `<img>`，剩下的 svg 在此整体删除。
        "svg", "math",
        "video", "audio", "source", "track"
    ).joinToString(",")

    /**
     * Entries must stay lowercase because keys are lowercased before lookup.
     */
    private val URL_ATTRIBUTES = setOf(
        "href", "src", "xlink:href", "action", "formaction",
        "poster", "background", "data", "cite", "longdesc", "lowsrc", "dynsrc"
    )
}
