/*
 * Assembles a complete HTML page for the reader WebView from a caller-supplied body and four style
 * and script assets. build reads each asset on first use into a volatile field and reuses it
 * afterwards. It then writes the head styles, the body wrapped in #viewport and #content, the
 * scripts, and a final call to Shuhe.init. bodyAttrs and displayAttr turn the colour-panel flag
 * into the data-display attribute. prefsJson serialises the typography settings into the JSON
 * object passed to init, escaping text values through jsonString.
 */
package com.zentano.shuhe.engine

import android.content.Context
import com.zentano.shuhe.data.model.FontRef
import com.zentano.shuhe.data.model.TypographyPrefs

/**
 * 把正文 HTML 拼成可加载进 WebView 的完整文档（脚本见 reader/reader.js）。
 *
 * 样式/脚本从 assets 读取并缓存（避免每次构建都重复读盘）；正文 HTML 由调用方
 * 穿插图片后传入。排版参数经 JSON 注入 JS。
 */
object ReaderDocument {

    /**
     * Paths are relative to the app's assets root and are opened through Context.assets.
     */
    private const val CSS_PATH = "reader/reader.css"
    private const val JS_PATH = "reader/reader.js"
    private const val GRAPHEME_PATH = "reader/vendor/grapheme.js"
    private const val FONTS_PATH = "reader/fonts.js"

    /**
     * Each cache stays null until the first build reads its asset, and nothing shown clears them,
     * so later builds reuse the text and only need the context for that first read.
     */
    @Volatile private var cssCache: String? = null
    @Volatile private var jsCache: String? = null
    @Volatile private var graphemeCache: String? = null
    @Volatile private var fontsCache: String? = null

    /**
     * @param context     用于读取 assets
     * @param bodyHtml    已拼好（穿插图片）的正文 HTML
     * @param colorPanel  阅读版面模式（黑白 / 彩色），决定 data-display 与 prefs 中的 screen
     */
    fun build(
        context: Context,
        bodyHtml: String,
        pageWidthDp: Int,
        pageHeightDp: Int,
        prefs: TypographyPrefs,
        colorPanel: Boolean,
        tocChapter: Boolean = false,
        themeBackground: String? = null,
        /** 传给 JS 的 documentId；0 = 无 */
        documentId: Int = 0,
    ): String {
        // The also block stores the freshly read text, so the next call skips the disk read for
        // that asset.
        val css = cssCache ?: loadAsset(context, CSS_PATH).also { cssCache = it }
        val grapheme = graphemeCache ?: loadAsset(context, GRAPHEME_PATH).also { graphemeCache = it }
        val fonts = fontsCache ?: loadAsset(context, FONTS_PATH).also { fontsCache = it }
        val js = jsCache ?: loadAsset(context, JS_PATH).also { jsCache = it }
        // 预估容量，一次分配容纳正文与 CSS/JS。
        val html = StringBuilder(bodyHtml.length + css.length + js.length + 1024).apply {
            // Order matters here: styles go in the head, and the body markup comes before the
            // scripts, so #viewport and #content are already parsed when reader.js runs.
            append("<!DOCTYPE html><html><head>")
            // minimum-scale=1、user-scalable=no 锁死系统侧捏合缩放。
            append("<meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\">")
            append("<style>").append(css).append("</style>")
            // 指定了背景色时覆盖 CSS 默认背景
            if (themeBackground != null) {
                // This second style block comes after the asset CSS, and !important lets its
                // colour override the stylesheet's own html and body background rules.
                append("<style>html,body{background:").append(themeBackground).append(" !important;}</style>")
            }
            // bodyAttrs starts with a space, so the output reads, for example, <body
            // data-display="mono">.
            append("</head><body").append(bodyAttrs(colorPanel, tocChapter)).append(">")
            append("<div id=\"viewport\"><div id=\"content\">")
            append(bodyHtml)
            append("</div></div>")
            // grapheme.js 与 fonts.js 先于 reader.js 载入
            append("<script>").append(grapheme).append("\n").append(fonts).append("</script>")
            append("<script>").append(js).append("</script>")
            // The window.Shuhe guard skips init without throwing if reader.js did not define
            // Shuhe. A 360 by 640 page with no document yields
            // Shuhe.init({pageW:360,pageH:640,documentId:0,prefs:{...}}).
            append("<script>window.Shuhe&&Shuhe.init({pageW:")
                .append(pageWidthDp).append(",pageH:").append(pageHeightDp)
                .append(",documentId:").append(documentId)
                .append(",prefs:").append(prefsJson(prefs, colorPanel)).append("});</script>")
            append("</body></html>")
        }
        return html.toString()
    }

    private const val DISPLAY_MONO = "mono"
    private const val DISPLAY_COLOR = "color"

    /** 阅读版面模式 → data-display；仅 mono/color 两态 */
    private fun displayAttr(colorPanel: Boolean): String =
        if (colorPanel) DISPLAY_COLOR else DISPLAY_MONO

    /** body 上的 data 属性：阅读版面 + 可选"目录章"标记。 */
    fun bodyAttrs(colorPanel: Boolean, tocChapter: Boolean): String = buildString(48) {
        // With colorPanel and tocChapter both true the result is data-display="color"
        // data-toc="1". With tocChapter false the data-toc attribute is left out.
        append(" data-display=\"").append(displayAttr(colorPanel)).append('"')
        if (tocChapter) append(" data-toc=\"1\"")
    }

    /**
     * use closes the asset stream after the whole file has been read as text.
     */
    private fun loadAsset(context: Context, path: String): String =
        context.assets.open(path).bufferedReader().use { it.readText() }

    /** 排版参数 → 给 JS 的 JSON 对象字面量。 */
    fun prefsJson(p: TypographyPrefs, colorPanel: Boolean): String = buildString(224) {
        // Keys are written in a fixed order, with a comma after every pair except the last one,
        // eye.
        append("{")
        append("\"fontFamily\":").append(jsonString(p.fontFamily)).append(",")
        // When FontRef.cssFamily returns null, the stack becomes an empty JSON string rather than
        // a JSON null.
        append("\"fontStack\":").append(jsonString(FontRef.cssFamily(p.fontFamily) ?: "")).append(",")
        // Numeric and boolean values are appended unquoted, in their Kotlin string form.
        append("\"fontSize\":").append(p.fontSize).append(",")
        append("\"lineHeight\":").append(p.lineHeight).append(",")
        append("\"letterSpacing\":").append(p.letterSpacing).append(",")
        append("\"marginHorizontal\":").append(p.marginHorizontal).append(",")
        append("\"marginVertical\":").append(p.marginVertical).append(",")
        append("\"paragraphSpacing\":").append(p.paragraphSpacing).append(",")
        append("\"indent\":").append(p.indent).append(",")
        append("\"justify\":").append(p.justify).append(",")
        append("\"bold\":").append(p.bold).append(",")
        append("\"theme\":").append(jsonString(p.theme)).append(",")
        // screen is always one of two fixed constants, so it is quoted directly without going
        // through jsonString.
        append("\"screen\":\"").append(displayAttr(colorPanel)).append("\",")
        append("\"turn\":").append(jsonString(p.turn)).append(",")
        append("\"eye\":").append(p.eye)
        append("}")
    }

    /**
     * JSON 双引号字符串字面量转义。
     *
     * 除基础转义外，把 `<` `>` 转成 `\u003c` `\u003e`，写入 <script> 标签后不会被当作
     * 结束标签；其余 ASCII 控制字符转 `\uXXXX`。
     */
    internal fun jsonString(value: String): String = buildString(value.length + 2) {
        // Characters not matched below are copied unchanged, including all non-ASCII text.
        append('"')
        for (ch in value) {
            when (ch) {
                '\r' -> append("\\r")
                '\n' -> append("\\n")
                '\t' -> append("\\t")
                '"' -> append("\\\"")
                '<' -> append("\\u003c")
                '>' -> append("\\u003e")
                '\\' -> append("\\\\")
                else -> when {
                    ch.code < 0x20 -> append(String.format("\\u%04x", ch.code))
                    else -> append(ch)
                }
            }
        }
        append('"')
    }

}
