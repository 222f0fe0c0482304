package com.zentano.shuhe.engine

import android.webkit.JavascriptInterface

/**
 * JS to Kotlin callbacks, exposed to the reader page through the [JavascriptInterface] methods.
 * Numeric payloads are comma-separated; missing or malformed values are read as 0.
 */
class ReaderBridge(
    private val onReady: (totalInChapter: Int, curInChapter: Int, documentId: Int, cacheRev: Int) -> Unit,
    private val onPageChanged: (totalInChapter: Int, curInChapter: Int, documentId: Int) -> Unit,
    private val onHighlightTapped: (id: Long) -> Unit,
    private val onInternalLink: (href: String) -> Unit,
    private val onSelectionChanged: (selectionJson: String) -> Unit,
    private val onAutoScrollEnd: () -> Unit,
    /** Invoked when the page reports that reading has come near the end. */
    private val onNearEnd: () -> Unit,
    private val onLayoutChanged: (totalInChapter: Int, curInChapter: Int, documentId: Int) -> Unit = { _, _, _ -> },
    private val onCoReadingHighlightTapped: (uid: String) -> Unit = {},
) {
    // JavascriptInterface methods run on a WebView background thread, so every callback is invoked
    // off the main thread. A String-taking callback is called through invoke: by plain name the
    // call would resolve to the same-named method and recurse.
    @JavascriptInterface
    fun onReady(payload: String) {
        val v = parse(payload, 4)
        onReady(v[0], v[1], v[2], v[3])
    }

    @JavascriptInterface
    fun onPageChanged(payload: String) {
        val v = parse(payload, 3)
        onPageChanged(v[0], v[1], v[2])
    }

    @JavascriptInterface
    fun onLayoutChanged(payload: String) {
        val parts = parse(payload, 3)
        onLayoutChanged(parts[0], parts[1], parts[2])
    }

    @JavascriptInterface
    fun onHighlightTapped(id: String) {
        // A non-numeric id is dropped without calling the callback.
        id.toLongOrNull()?.let(onHighlightTapped)
    }

    @JavascriptInterface
    fun onCoReadingHighlightTapped(uid: String) {
        onCoReadingHighlightTapped.invoke(uid)
    }

    @JavascriptInterface
    fun onInternalLink(href: String) {
        onInternalLink.invoke(href)
    }

    @JavascriptInterface
    fun onNearEnd(payload: String) {
        // The payload is ignored.
        onNearEnd()
    }

    @JavascriptInterface
    fun onAutoScrollEnd(payload: String) { onAutoScrollEnd() }

    @JavascriptInterface
    fun onSelectionChanged(payload: String) { onSelectionChanged.invoke(payload) }

    // Values are parsed as floats and truncated, so "3.7, 12" with 3 expected gives [3, 12, 0].
    // Extra values are ignored.
    private fun parse(payload: String, expected: Int): IntArray {
        val v = payload.split(',')
        return IntArray(expected) { v.getOrNull(it)?.trim()?.toFloatOrNull()?.toInt() ?: 0 }
    }
}
