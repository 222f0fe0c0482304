package com.zentano.shuhe.engine

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.zentano.shuhe.format.PathUtils
import java.io.File

/**
 * Serve a real directory tree to WebView. Reject every path that escapes the directory. MIME
 * types come from a fixed table of known extensions, with an opaque default for anything else.
 */
class DirPathHandler(private val root: File) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        // WebViewAssetLoader passes the path after "/book/": "OEBPS/a.xhtml" (a leading "/" is dropped).
        val relPath = normalise(path)
        // Returning null lets WebView treat the request as unhandled.
        if (relPath.isEmpty()) return null
        val file = File(root, relPath)
        // The stream is opened only after both checks pass. The containment check rejects paths
        // such as "../x" that resolve outside root.
        if (!file.isFile || !PathUtils.isInside(root, file)) return null
        return WebResourceResponse(
            mimeOf(file.name),
            null,
            200,
            "OK",
            mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Cache-Control" to "no-cache",
            ),
            file.inputStream(),
        )
    }

    private fun normalise(path: String): String {
        var p = path
        while (p.startsWith("/")) p = p.substring(1)
        return p
    }

    /**
     * A name with no dot gives an empty extension and the octet-stream default. "COVER.JPG" maps
     * to image/jpeg. HTML is served as XHTML, so it is parsed as XML.
     */
    private fun mimeOf(name: String): String =
        when (name.substringAfterLast('.', "").lowercase()) {
            "xhtml", "html", "htm" -> "application/xhtml+xml"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "xml", "ncx", "opf" -> "application/xml"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
}
