/*
 * Marks a chapter as a table of contents when its body has at least 8 anchors with href and their
 * text makes up at least half of the body's text length.
 */
package com.zentano.shuhe.format

import org.jsoup.Jsoup

/**
 * 识别目录类章节 —— 章节 HTML 的可见文字里大部分都是 <a> 链接。
 */
object TocDetector {

    private const val MIN_LINKS = 8
    private const val MIN_LINK_TEXT_RATIO = 0.5

    fun isTocChapter(html: String): Boolean {
        if (html.isBlank()) return false
        val body = Jsoup.parse(html).body() ?: return false
        val totalText = HtmlCleaner.textLengthOf(body)
        if (totalText <= 0) return false
        val links = body.select("a[href]")
        if (links.size < MIN_LINKS) return false
        val linkText = links.sumOf { HtmlCleaner.textLengthOf(it) }
        return linkText.toDouble() / totalText >= MIN_LINK_TEXT_RATIO
    }
}
