package com.zentano.shuhe.sync

import com.zentano.shuhe.data.db.BookEntity
import com.zentano.shuhe.data.db.HighlightEntity
import com.zentano.shuhe.data.db.ReaderSegmentEntity
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/** 光语阅读同步的请求体编码。 */
object ReaderWire {
    private const val MAX_TEXT = 65_535
    private val CAPTURE = listOf("page", "page_total", "font_size", "theme")

    /** An exact integer within Long range, or null for anything else (fractions, text, overflow). */
    fun integer(value: Any?): Long? = when (value) {
        is Int -> value.toLong()
        is Long -> value
        is BigDecimal -> runCatching { value.longValueExact() }.getOrNull()
        else -> null
    }

    /** 32 hex characters become the dashed 8-4-4-4-12 form; anything else is left unchanged. */
    fun toUuid(uid: String): String =
        if (uid.length == 32) {
            "${uid.substring(0, 8)}-${uid.substring(8, 12)}-${uid.substring(12, 16)}-${uid.substring(16, 20)}-${uid.substring(20)}"
        } else uid

    fun envelope(deviceUid: String, field: String, payloadJson: String): String = JSONObject()
        .put("protocol_version", 1)
        .put("device_uid", deviceUid)
        .put(field, JSONArray().put(JSONObject(payloadJson)))
        .toString()

    fun book(book: BookEntity, deviceUid: String, firstReadAtMs: Long, cover: Pair<String, String>?): String = JSONObject()
        .put("protocol_version", 1)
        .put("file_sha256", book.contentHash)
        .put("title", book.title)
        .put("author", book.author ?: JSONObject.NULL)
        .put("format", book.format)
        .put("char_count", book.charCount)
        .put("chapter_count", book.chapterCount)
        .put("first_read_at_ms", firstReadAtMs)
        .put("cover", cover?.let { JSONObject().put("mime", it.first).put("data_base64", it.second) } ?: JSONObject.NULL)
        .put("language", book.language ?: JSONObject.NULL)
        .put("publisher", book.publisher ?: JSONObject.NULL)
        .put("identifier", book.identifier ?: JSONObject.NULL)
        .put("description", book.description ?: JSONObject.NULL)
        .put("published_date", book.publishedDate ?: JSONObject.NULL)
        .toString()

    fun highlight(h: HighlightEntity, hash: String, clientRevision: Long, baseVersion: Long, mutationUid: String): String {
        val json = JSONObject()
            .put("highlight_uid", toUuid(h.uid))
            .put("file_sha256", hash)
            .put("operation", if (h.deletedAt == null) "upsert" else "delete")
            .put("client_revision", clientRevision)
            .put("base_version", baseVersion)
            .put("mutation_uid", mutationUid)
            .put("created_at_ms", h.createdAt)
            .put("updated_at_ms", maxOf(h.updatedAt, h.deletedAt ?: 0L, h.createdAt))
            .put("text", quote(h.text))
            .put("spine", h.spineIndex)
            .put("start", h.startOffset)
            .put("end", h.endOffset)
            .put("color", h.color)
            .put("style", h.style)
        h.note?.takeIf { it.isNotEmpty() }?.let { json.put("annotation", it) }
        h.chapterTitle?.let { title ->
            json.put("chapter_title", title.substring(0, title.offsetByCodePoints(0, minOf(512, title.codePointCount(0, title.length)))))
        }
        h.page?.let { json.put("page", it) }
        h.pageTotal?.let { json.put("page_total", it) }
        h.fontSize?.let { json.put("font_size", it) }
        h.theme?.let { json.put("theme", it) }
        return json.toString()
    }

    fun reading(segment: ReaderSegmentEntity): String = JSONObject()
        .put("segment_uid", segment.uid)
        .put("file_sha256", segment.fileSha256)
        .put("client_revision", segment.revision)
        .put("started_at_ms", segment.startedAtMs)
        .put("observed_at_ms", segment.observedAtMs)
        .put("ended_at_ms", segment.endedAtMs ?: JSONObject.NULL)
        .put("duration_ms", segment.durationMs)
        .put("local_date", segment.localDate)
        .put("timezone", segment.timezone)
        .put("utc_offset_minutes", segment.utcOffsetMinutes)
        .put("pages_turned", segment.pagesTurned)
        .put("chapters_visited", segment.chaptersVisited)
        .put("highlights_added", segment.highlightsAdded)
        .put("start_spine", segment.startSpine)
        .put("start_offset", segment.startOffset)
        .put("end_spine", segment.endSpine)
        .put("end_offset", segment.endOffset)
        .put("start_page", segment.startPage)
        .put("end_page", segment.endPage)
        .put("total_pages", segment.totalPages)
        .toString()

    /** Copies the capture fields the payload lacks from the previous snapshot; an unchanged payload comes back as given. */
    fun preserveCaptureContext(payload: String, previous: String?): String {
        val old = previous?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return payload
        val json = JSONObject(payload)
        var changed = false
        for (field in CAPTURE) {
            if ((!json.has(field) || json.isNull(field)) && old.has(field) && !old.isNull(field)) {
                json.put(field, old.get(field))
                changed = true
            }
        }
        return if (changed) json.toString() else payload
    }

    fun fullSnapshot(json: String?): String? =
        json?.takeIf { ReaderMerge.isFullSnapshot(runCatching { JSONObject(it) }.getOrNull()) }

    /** The cloud keeps at most 65,535 code points of a quote, so a longer local quote matches its cut. */
    fun cloudQuoteMatches(localText: String, cloudText: String, start: Int, end: Int): Boolean =
        end > start && (cloudText == localText || cloudText == quote(localText))

    private fun quote(text: String): String =
        text.substring(0, text.offsetByCodePoints(0, minOf(MAX_TEXT, text.codePointCount(0, text.length))))
}
