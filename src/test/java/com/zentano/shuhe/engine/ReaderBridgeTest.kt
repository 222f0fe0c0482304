package com.zentano.shuhe.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class ReaderBridgeTest {
    @Test
    fun stringCallbacksReachTheActivityOnce() {
        val seen = mutableListOf<String>()
        val bridge = ReaderBridge(
            onReady = { _, _, _, _ -> }, onPageChanged = { _, _, _ -> }, onHighlightTapped = { seen += "mark $it" },
            onInternalLink = { seen += "link $it" }, onSelectionChanged = { seen += "sel $it" },
            onAutoScrollEnd = {}, onNearEnd = {}, onCoReadingHighlightTapped = { seen += "peer $it" },
        )
        bridge.onSelectionChanged("{}")
        bridge.onInternalLink("c2.xhtml#n1")
        bridge.onCoReadingHighlightTapped("u1")
        bridge.onHighlightTapped("7")
        assertEquals(listOf("sel {}", "link c2.xhtml#n1", "peer u1", "mark 7"), seen)
    }
}
