/*
 * Builds the list of blocked sync entries for the configured reader target, each turned into a
 * ReaderSyncEngine.BlockedItem. It resolves the target and its stored identity, then loads the
 * blocked outbox rows keyed by endpoint, account uid and fingerprint. Each row is joined with its
 * live book for a title. Its payload and any stored conflict JSON are parsed to build a preview
 * that depends on the entry kind. For highlight deletes, it also lists the fields where the cloud
 * copy differs from the local one.
 */
package com.zentano.shuhe.sync

import android.content.Context
import com.zentano.shuhe.R
import com.zentano.shuhe.data.db.ShuheDatabase
import org.json.JSONObject

suspend fun blockedForCurrent(context: Context): List<ReaderSyncEngine.BlockedItem> {
    // No configured target means nothing can be blocked, so the call returns an empty list before
    // opening the database.
    val target = ReaderTargets.configured(context) ?: return emptyList()
    val database = ShuheDatabase.get(context)
    val dao = database.readerSyncDao()
    // A missing identity also ends the call with an empty list, because the blocked rows are
    // looked up by its account uid.
    val identity = dao.identity(target.endpoint, target.fingerprint)
    // Blocked outbox rows for the configured endpoint, account and fingerprint.
    val blockedRows = dao.blockedForIdentity(target.endpoint, identity?.accountUid ?: return emptyList(), target.fingerprint)
    val blocked = blockedRows.map { entry ->
        val book = database.bookDao().liveByHash(entry.fileSha256)
        // A book that is no longer live by this hash gets a fixed placeholder title instead of
        // null.
        val name = book?.title ?: "已移除的书"
        // An unparsable payload becomes null, and textOf treats null as empty, so the reads below
        // yield blanks instead of throwing.
        val payload = runCatching { JSONObject(entry.payload) }.getOrNull()
        // The preview depends on the kind. Spine is zero-based, so spine 2 shows chapter 3, and a
        // missing payload shows chapter 1. Unknown kinds get an empty preview.
        val body = when (entry.kind) {
            "highlight" -> {
                val highlightText = payload.textOf("text")
                // Fall back to the stored highlight when the payload carries no text.
                if (highlightText.isBlank()) {
                    // Both the uid and its hyphen-free form are tried, so a highlight stored under
                    // either spelling matches.
                    database.highlightDao().findByUidAliases(entry.entityUid, entry.entityUid.replace("-", ""))
                        ?.text?.take(200).orEmpty()
                } else {
                    highlightText.take(200)
                }
            }
            "book_metadata" -> payload?.optJSONObject("changes")?.toString().orEmpty()
            "progress" -> "阅读位置 · 第${(payload?.optInt("spine") ?: 0) + 1}章"
            else -> ""
        }
        // Holds the conflict's "current" object, or null when there is no conflict JSON, it fails
        // to parse or that key is absent.
        val conflict = entry.conflictJson?.let { runCatching { JSONObject(it).optJSONObject("current") }.getOrNull() }
        val local = if (entry.kind == "highlight") {
            database.highlightDao().findByUidAliases(entry.entityUid, entry.entityUid.replace("-", ""))
        } else null
        // Lists which fields of the cloud copy differ from the local highlight when the local side deleted it.
        val changedFields = if (payload?.optString("operation") == "delete" && conflict != null && local != null) buildList {
            // Each field adds one label, and the labels are joined with "、".
            if (ReaderMerge.blank(conflict.textOf("color")) != ReaderMerge.blank(local.color)) add("颜色")
            // Style counts only when the cloud value is non-null after ReaderMerge.blank, so a
            // missing cloud style never flags a change.
            if (ReaderMerge.blank(conflict.textOf("style")) != null && ReaderMerge.blank(conflict.textOf("style")) != local.style) add("线型")
            // An absent or JSON-null position field compares as null. For example, cloud spine 4
            // against local spine 4, with a different start, still adds "位置".
            if ((if (conflict.isNull("spine")) null else conflict.optInt("spine")) != local.spineIndex ||
                (if (conflict.isNull("start")) null else conflict.optInt("start")) != local.startOffset ||
                (if (conflict.isNull("end")) null else conflict.optInt("end")) != local.endOffset
            ) add("位置")
            if (ReaderMerge.blank(conflict.textOf("annotation")) != ReaderMerge.blank(local.note)) add("批注")
            if (ReaderMerge.blank(conflict.textOf("chapter_title")) != ReaderMerge.blank(local.chapterTitle)) add("章节")
        }.joinToString("、") else ""
        // A metadata row that has conflict JSON always counts as baseline-confirmed below. Other
        // rows need a positive server_version and a version-conflict reason.
        val isMetadataConflict = entry.kind == "book_metadata" && entry.conflictJson != null
        val cloudMetadata = entry.conflictJson?.let { runCatching { JSONObject(it).optJSONObject("metadata") }.getOrNull() }
        // A null blockedCode is not in the set, so it counts as retryable. The sync version falls
        // back to -1 when the conflict JSON is absent, unparsable or lacks server_version.
        ReaderSyncEngine.BlockedItem(
            id = entry.id,
            bookTitle = name,
            bodyPreview = body,
            // Version conflicts get a localized message; other reasons are shown as stored.
            reason = when (entry.blockedReason) {
                "base_version_mismatch", "cloud_changed" ->
                    context.getString(R.string.note_conflict_version_changed)
                else -> entry.blockedReason.orEmpty()
            },
            cloudHighlightDeleted = entry.conflictJson != null,
            conflictCurrentText = conflict.textOf("text").take(200),
            conflictCurrentOperation = conflict.textOf("operation"),
            conflictCurrentBaselineConfirmed = isMetadataConflict || entry.conflictJson?.let { runCatching { JSONObject(it) }.getOrNull() }?.let { current ->
                current.optLong("server_version", 0) > 0 &&
                    current.optString("reason") in setOf("base_version_mismatch", "cloud_changed")
            } == true,
            retryable = entry.blockedCode !in setOf(
                "owner_mismatch",
                "conflict",
                "auth",
                "metadata_baseline_mismatch",
                "progress_stale",
                "progress_conflict",
                "progress_capability",
                "progress_book_unavailable",
                "progress_writer"
            ),
            payloadAnnotation = payload.textOf("annotation").take(500),
            conflictCurrentAnnotation = conflict.textOf("annotation").take(500),
            payloadExpectedServerVersion = entry.revision,
            conflictCurrentSyncVersion = entry.conflictJson?.let { runCatching { JSONObject(it).optLong("server_version", -1L) }.getOrNull() } ?: -1L,
            isBookMetadataConflict = isMetadataConflict,
            metadataConflictJson = cloudMetadata?.toString().orEmpty(),
            metadataCurrentEtag = entry.conflictJson?.let { runCatching { JSONObject(it).optString("metadata_etag") }.getOrNull() }.orEmpty(),
            diagnosticJson = entry.payload,
            changedFieldsText = changedFields,
            currentServerJson = conflict?.toString() ?: "",
            blockedCode = entry.blockedCode,
        )
    }
    // Items keep the order in which the DAO returned the rows.
    return blocked
}

/**
 * Returns "" for a null object and for a key that is absent or JSON null. Otherwise it returns the
 * value as a string.
 */
private fun JSONObject?.textOf(name: String) = if (this == null || isNull(name)) "" else optString(name)
