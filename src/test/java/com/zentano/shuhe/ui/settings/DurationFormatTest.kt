/*
 * Checks the settings screen's formatting helpers and conflict merging. `DurationFormat` should
 * give readable durations and byte sizes. `ConflictMerge` should label fields and merge only the
 * chosen paths from the remote object.
 */
package com.zentano.shuhe.ui.settings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DurationFormatTest {
    @Test
    fun durationsAndSizesCarryTheirUnits() {
        assertEquals("45 秒", DurationFormat.human(45_000L))
        assertEquals("45 分钟", DurationFormat.human(45 * 60_000L))
        assertEquals("1 小时 30 分钟", DurationFormat.human(90 * 60_000L))
        // 1536 / 1024 gives 1.5, printed with one decimal place.
        assertEquals("1.5 KB", DurationFormat.size(1536L))
        assertEquals("2.0 MB", DurationFormat.size(2L * 1024 * 1024))
    }

    @Test
    fun conflictFieldsShowChineseLabels() {
        assertEquals("批注", ConflictMerge.label("annotation"))
        assertEquals("书目资料", ConflictMerge.label("metadata.publisher"))
        // A key with no label comes back unchanged.
        assertEquals("chapter_title", ConflictMerge.label("chapter_title"))
    }

    @Test
    fun fieldMergeTakesNestedRemoteFields() {
        val local = JSONObject("""{"title":"甲","metadata":{"publisher":"本地社","language":"zh"}}""")
        val remote = JSONObject("""{"title":"乙","metadata":{"publisher":"云端社"}}""")
        // Only `metadata.publisher` is taken from remote, so the title stays local and `language`,
        // which remote lacks, survives.
        val merged = ConflictMerge.merge(local, remote, setOf("metadata.publisher"), listOf("title", "metadata.publisher"))
        assertEquals("甲", merged.getString("title"))
        assertEquals("云端社", ConflictMerge.value(merged, "metadata.publisher"))
        assertEquals("zh", ConflictMerge.value(merged, "metadata.language"))
    }
}
