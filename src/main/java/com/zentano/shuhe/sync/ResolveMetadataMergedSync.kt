/*
 * Resolves a conflicted book metadata outbox item by merging both sides: fields named in
 * useLocalFields come from the local change set, and all other fields come from the remote
 * conflict snapshot. Inside one Room transaction it checks that the item still matches what the
 * caller saw and writes the merged values into the local book. It then either requeues only the
 * local fields that still differ, with the revision raised, or records the etag on the ack row and
 * deletes the item. A sync run is requested only after the transaction reports a change.
 */
package com.zentano.shuhe.sync

import android.content.Context
import androidx.room.withTransaction
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 把本机与云端元数据同时保留下来；只有本机值仍不同的字段才进入下一轮同步。 */
internal suspend fun CoroutineScope.resolveMetadataMergedSync(
    context: Context,
    id: Long,
    expectedRevision: Long,
    expectedEtag: String,
    useLocalFields: Set<String>,
): Boolean {
    // Without a configured target and a known account identity, the function returns false before
    // touching any rows.
    val target = ReaderTargets.configured(context) ?: return false
    val database = ShuheDatabase.get(context)
    val dao = database.readerSyncDao()
    val accountUid = dao.identity(target.endpoint, target.fingerprint)?.accountUid ?: return false
    val key = target.accountKey(accountUid)
    val now = System.currentTimeMillis()
    val changed = database.withTransaction {
        val item = dao.pendingById(id) ?: return@withTransaction false
        // The item must belong to this account's partition, be a metadata item and still carry the
        // revision the caller saw, so an edit made in the meantime makes this return false.
        if (
            item.partitionKey != key ||
            item.kind != "book_metadata" ||
            item.revision != expectedRevision
        ) return@withTransaction false
        val conflictJson = item.conflictJson ?: return@withTransaction false
        val conflict = runCatching { JSONObject(conflictJson) }.getOrNull() ?: return@withTransaction false
        // A blank expected etag is rejected outright, so a conflict stored without an etag cannot
        // match an empty one.
        if (
            expectedEtag.isBlank() ||
            conflict.optString("metadata_etag") != expectedEtag
        ) {
            return@withTransaction false
        }
        val remote = conflict.optJSONObject("metadata") ?: return@withTransaction false
        val payload = runCatching { JSONObject(item.payload) }.getOrNull() ?: return@withTransaction false
        val local = payload.optJSONObject("changes") ?: return@withTransaction false
        val localBook = database.bookDao().liveByHash(item.fileSha256) ?: return@withTransaction false
        // A JSON null becomes a Kotlin null, so that field is written as cleared, and any other
        // value is stored as its string form.
        fun text(key: String): String? = chosenValue(useLocalFields, local, remote, key)
            ?.takeUnless { it == JSONObject.NULL }
            ?.toString()
        // A missing or blank merged title keeps the current title, so the title is never cleared.
        val title = text("title")?.takeIf(String::isNotBlank) ?: localBook.title
        // The timestamp always moves forward, for example now 1000 with a stored 1500 gives 1501.
        val updatedAt = maxOf(now, localBook.updatedAt + 1L)
        database.bookDao().updateInfo(
            localBook.id,
            title,
            text("author"),
            text("publisher"),
            text("published_date"),
            text("identifier"),
            text("language"),
            text("description"),
            updatedAt,
        )
        // Only fields the user kept as local and that still differ from the remote value are sent
        // again; a kept field equal to the remote value drops out.
        val remaining = local.keys()
            .asSequence()
            .filter { it in useLocalFields && !ReaderMerge.same(local.opt(it), remote.opt(it)) }
            .toList()
        if (remaining.isNotEmpty()) {
            val changes = JSONObject()
            for (name in remaining) changes.put(name, local.opt(name))
            // The payload is copied through its string form, so the stored payload object is left
            // unchanged, and the new client_revision matches the row's raised revision, for
            // example 4 becomes 5.
            val replacement = JSONObject(payload.toString()).apply {
                put("changes", changes)
                put("expected_metadata_etag", expectedEtag)
                put("client_revision", item.revision + 1L)
                remove("expected_metadata")
            }.toString()
            dao.putOutbox(item.copy(
                payload = replacement,
                revision = item.revision + 1L,
                dueAt = now,
                retryAt = 0L,
                blockedReason = null,
                blockedCode = null,
                conflictJson = null,
                updatedAt = now,
            ))
            return@withTransaction true
        }
        // With nothing left to send, the ack row takes the resolved etag, and the item is deleted
        // only if its revision is still unchanged.
        val acknowledged = dao.ack(key, "book", item.fileSha256)
        if (acknowledged != null) {
            dao.putAck(acknowledged.copy(
                metadataEtag = expectedEtag,
                updatedAt = now,
            ))
        }
        dao.deleteIfRevision(item.id, item.revision)
        true
    }
    if (changed) ReaderSyncScheduler.request(context)
    return changed
}

/**
 * Picks the local value only when the field is kept as local and present locally; otherwise it
 * uses the remote value, or null. For example, with author kept as local but absent from local,
 * the remote author is used.
 */
private fun chosenValue(
    useLocalFields: Set<String>,
    local: JSONObject,
    remote: JSONObject,
    key: String,
): Any? = when {
    key in useLocalFields && local.has(key) -> local.opt(key)
    remote.has(key) -> remote.opt(key)
    else -> null
}
