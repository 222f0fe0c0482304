/*
 * Turns stored note text into display text, either as a plain String or as a styled CharSequence
 * with Android spans. parse() tries three readings in order: a delta of insert ops (a JSON array,
 * or an object holding one under "ops"), then text with angle brackets stripped as HTML, then
 * plain text with line endings normalized. fromDelta splits delta input into lines and
 * appendStyled styles the runs inside each line. decorateLine then adds list, quote, indent and
 * heading decoration. The plain variant keeps the decoration prefixes but drops every span.
 */
package com.zentano.shuhe.ui.highlight

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object GuangyuRichText {
    /**
     * Used for any run with a non-blank link attribute; no URL span is attached, so linked text is
     * only coloured and underlined.
     */
    private const val LINK_COLOR = 0xFF4A7BFF.toInt()

    /**
     * toString() discards the spans, but list markers, quote bars and indent spaces from
     * decorateLine stay in the text.
     */
    fun plain(source: String): String = parse(source, styled = false).toString()

    fun spanned(source: String): CharSequence = parse(source, styled = true)

    private fun parse(source: String, styled: Boolean): SpannableStringBuilder {
        val raw = source.trim()
        if (raw.isEmpty()) return SpannableStringBuilder()
        decodeDelta(raw)?.let { return fromDelta(it, styled) }
        if (raw.looksLikeHtml()) return SpannableStringBuilder(raw.stripHtml())
        return SpannableStringBuilder(source.replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n'))
    }

    /**
     * Accepts the JSON only if every op is an object whose insert is a string or an object. Any
     * failure, including non-JSON text, gives null, so parse falls through to HTML or plain
     * handling. An empty ops array passes and renders as empty text.
     */
    private fun decodeDelta(source: String): JSONArray? = runCatching {
        val value = JSONTokener(source).nextValue()
        val ops = when (value) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("ops")
            else -> null
        } ?: return@runCatching null
        for (index in 0 until ops.length()) {
            val op = ops.optJSONObject(index) ?: return@runCatching null
            if (!op.has("insert")) return@runCatching null
            val insert = op.opt("insert")
            if (insert !is String && insert !is JSONObject) return@runCatching null
        }
        ops
    }.getOrNull()

    /**
     * Each newline closes a line, and the attributes of the op holding that newline become that
     * line's attributes.
     */
    private fun fromDelta(ops: JSONArray, styled: Boolean): SpannableStringBuilder {
        val lines = mutableListOf<Line>()
        var current = SpannableStringBuilder()

        fun finish(attributes: JSONObject?) {
            lines += Line(current, attributes)
            current = SpannableStringBuilder()
        }

        for (index in 0 until ops.length()) {
            val op = ops.getJSONObject(index)
            val attributes = op.optJSONObject("attributes")
            when (val insert = op.opt("insert")) {
                is String -> {
                    var start = 0
                    for (i in insert.indices) {
                        if (insert[i] != '\n') continue
                        appendStyled(current, insert.substring(start, i), attributes, styled)
                        // Example: insert "a\nb" with {"list":"bullet"} finishes line "a" with the
                        // bullet attributes, while "b" stays in current for the next op.
                        finish(attributes)
                        start = i + 1
                    }
                    appendStyled(current, insert.substring(start), attributes, styled)
                }
                is JSONObject -> Unit
                else -> Unit
            }
        }
        // Trailing text not ended by a newline becomes a last line with no line attributes; input
        // ending in a newline adds no empty line here.
        if (current.isNotEmpty()) finish(null)

        val out = SpannableStringBuilder()
        var ordered = 0
        lines.forEachIndexed { index, line ->
            if (line.attrs?.optString("list") == "ordered") ordered += 1 else ordered = 0
            out.append(decorateLine(line, ordered.takeIf { line.attrs?.optString("list") == "ordered" } ?: 0))
            // Lines are joined with single newlines, and none follows the last line.
            if (index != lines.lastIndex) out.append('\n')
        }
        return out
    }

    private fun appendStyled(
        dest: SpannableStringBuilder,
        text: String,
        attrs: JSONObject?,
        styled: Boolean,
    ) {
        // Empty segments, such as the gap between two adjacent newlines, add no text, but finish
        // still records an empty line for them.
        if (text.isEmpty()) return
        val start = dest.length
        dest.append(text)
        // Text is always appended; spans are skipped when plain output is requested or the op has
        // no attributes.
        if (!styled || attrs == null) return
        val end = dest.length
        if (attrs.optBoolean("bold")) dest.applySpan(start, end, StyleSpan(Typeface.BOLD))
        if (attrs.optBoolean("italic")) dest.applySpan(start, end, StyleSpan(Typeface.ITALIC))
        if (attrs.optBoolean("underline")) dest.applySpan(start, end, UnderlineSpan())
        if (attrs.optBoolean("strike")) dest.applySpan(start, end, StrikethroughSpan())
        // Script runs get a 0.75 size span on top of any size span below. Relative sizes multiply,
        // so super with huge gives 0.75 × 1.3 = 0.975.
        when (attrs.optString("script")) {
            "super" -> {
                dest.applySpan(start, end, SuperscriptSpan())
                dest.applySpan(start, end, RelativeSizeSpan(0.75f))
            }
            "sub" -> {
                dest.applySpan(start, end, SubscriptSpan())
                dest.applySpan(start, end, RelativeSizeSpan(0.75f))
            }
        }
        when (attrs.optString("size")) {
            "large" -> dest.applySpan(start, end, RelativeSizeSpan(1.15f))
            "huge" -> dest.applySpan(start, end, RelativeSizeSpan(1.3f))
            "small" -> dest.applySpan(start, end, RelativeSizeSpan(0.85f))
        }
        if (attrs.optString("link").isNotBlank()) {
            dest.applySpan(start, end, UnderlineSpan())
            dest.applySpan(start, end, ForegroundColorSpan(LINK_COLOR))
        }
        parseColor(attrs.optString("color"))?.let { dest.applySpan(start, end, ForegroundColorSpan(it)) }
        parseColor(attrs.optString("background"))?.let {
            dest.applySpan(start, end, BackgroundColorSpan(it))
        }
    }

    private fun SpannableStringBuilder.applySpan(start: Int, end: Int, span: Any) {
        // Exclusive on both ends, so text inserted later at a boundary does not pick up the span.
        setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun decorateLine(source: Line, orderedNumber: Int): SpannableStringBuilder {
        val attrs = source.attrs
        // Indent is clamped to 0..4 levels of four spaces each; indent 7 gives 16 spaces.
        val indent = (attrs?.optInt("indent", 0) ?: 0).coerceIn(0, 4)
        val marker = when (attrs?.optString("list")) {
            "unchecked", "bullet" -> "•  "
            "ordered" -> if (orderedNumber > 0) "$orderedNumber.  " else "•  "
            "checked" -> "☑  "
            else -> ""
        }
        val quote = if (attrs?.optBoolean("blockquote") == true) "▏ " else ""
        // The prefix runs indentation, then quote bar, then list marker. The heading and code
        // spans below also cover this prefix.
        val prefix = "    ".repeat(indent) + quote + marker
        val line = SpannableStringBuilder(prefix).append(source.text)
        // Levels 1 and 2 scale by 1.25, 3 by 1.15 and 4 to 6 by 1.05; other values add no heading
        // styling.
        attrs?.optInt("header", 0)?.takeIf { it in 1..6 }?.let { level ->
            if (line.isNotEmpty()) {
                val headingScale = when {
                    level <= 2 -> 1.25f
                    level == 3 -> 1.15f
                    else -> 1.05f
                }
                line.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    line.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                line.setSpan(
                    RelativeSizeSpan(headingScale),
                    0,
                    line.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        if (attrs?.optBoolean("code-block") == true && line.isNotEmpty()) {
            line.setSpan(TypefaceSpan("monospace"), 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return line
    }

    /**
     * Any text holding both '<' and '>' anywhere is treated as HTML.
     */
    private fun String.looksLikeHtml(): Boolean = contains('<') && contains('>')

    /**
     * Block-closing tags and <br> become newlines and <li> becomes a bullet before all other tags
     * are removed. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<". Runs of
     * three or more newlines collapse to one blank line.
     */
    private fun String.stripHtml(): String = replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("(?i)</p\\s*>"), "\n")
        .replace(Regex("(?i)</div\\s*>"), "\n")
        .replace(Regex("(?i)</li\\s*>"), "\n")
        .replace(Regex("(?i)<li[^>]*>"), "• ")
        .replace(Regex("(?i)<(p|div|ul|ol)[^>]*>"), "")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .replace(Regex("\r\n?"), "\n")
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()

    /**
     * #rgb shorthand is expanded by doubling each digit (#f80 becomes #ff8800). Other hex forms go
     * to Color.parseColor as they are. rgb() or rgba() uses its first three numbers clamped to
     * 0..255, with alpha ignored. Anything else gives null.
     */
    private fun parseColor(value: String?): Int? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (text.startsWith("#")) {
            val normalized = when (text.length) {
                4 -> "#" + text.drop(1).map { "$it$it" }.joinToString("")
                else -> text
            }
            return runCatching { Color.parseColor(normalized) }.getOrNull()
        }
        val match = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)""").find(text) ?: return null
        val (red, green, blue) = match.destructured
        // runCatching also covers digit strings too long for toInt().
        return runCatching {
            Color.rgb(red.toInt().coerceIn(0, 255), green.toInt().coerceIn(0, 255), blue.toInt().coerceIn(0, 255))
        }.getOrNull()
    }

    /**
     * text holds only the inline spans from appendStyled; attrs are the line attributes that
     * decorateLine reads.
     */
    private class Line(
        val text: SpannableStringBuilder,
        val attrs: JSONObject?,
    )
}
