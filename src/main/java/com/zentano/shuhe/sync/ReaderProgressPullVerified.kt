/*
 * Fetches one book's reading progress from the gateway page by page, using the last device uid of
 * each page as the cursor for the next, and validates each page and each state as it arrives.
 * Nothing is written until the final page passes its checks. Then, in one Room transaction, it
 * saves the identity, replaces the book's progress rows and records a pull receipt. The current
 * target is checked again after each suspension point, so a target switch during the pull returns
 * null. Malformed responses throw ReaderApiException.
 */
package com.zentano.shuhe.sync

import android.content.Context

import androidx.room.withTransaction

import com.zentano.shuhe.data.db.ReaderIdentityEntity
import com.zentano.shuhe.data.db.ReaderProgressEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.db.SyncPullReceiptEntity

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import org.json.JSONArray
import org.json.JSONObject

// Pulls every progress page for one book, checks each page, then replaces the stored progress in one transaction.
internal suspend fun verifiedPullStates(
    client: ReaderGateway,
    appContext: Context,
    target: ReaderTarget,
    accountId: String,
    bookSha256: String,
): Pair<ReaderTarget, String>? {
    // Stops before any network or database work if the coroutine has already been cancelled.
    coroutineContext.ensureActive()
    // Null means nothing was pulled: the gateway lacks progress support, or this target is no
    // longer the current one.
    if (!client.supportsProgress() || ReaderTargets.current(appContext) != target) return null
    val database = ShuheDatabase.get(appContext)
    val key = target.accountKey(accountId)
    if (!ReaderProgressSync.canAccess(appContext, database, target, key, bookSha256)) return null
    val states = ArrayList<JSONObject>()
    var after: String? = null
    var page = 0
    while (true) {
        // Caps the pull at 100 pages, or at most 5,000 states at 50 per page, so a server that
        // keeps reporting more pages cannot loop forever.
        if (page >= 100) {
            throw ReaderApiException(0, "阅读位置分页过多", true)
        }
        val request = JSONObject()
            .put("protocol_version", 1)
            .put("file_sha256", bookSha256)
            .put("limit", 50)
        // The first request has no cursor; each later request sends the last device uid of the
        // previous page.
        if (after != null) {
            request.put("after_device_uid", after)
        }
        val response = client.pullProgress(request)
        coroutineContext.ensureActive()
        // The target can change while the request is in flight, and results for a stale target are
        // dropped here.
        if (ReaderTargets.current(appContext) != target) return null
        if (response.optString("file_sha256") != bookSha256) {
            throw ReaderApiException(0, "阅读位置书籍不匹配", true)
        }
        val progress = response.optJSONArray("progress")
            ?: throw ReaderApiException(0, "阅读位置列表缺失", true)
        // A page larger than the requested limit of 50 is rejected.
        if (progress.length() > 50) {
            throw ReaderApiException(0, "阅读位置分页过大", true)
        }
        // Starting at the cursor means a page's first uid must be greater than it, so after "b" a
        // page beginning with "a" or "b" throws.
        var last = after
        for (index in 0 until progress.length()) {
            val state = progress.getJSONObject(index)
            if (!ReaderProgressWire.validate(state, bookSha256)) {
                throw ReaderApiException(0, "阅读位置字段无效", true)
            }
            val deviceUid = state.getString("device_uid")
            // Device ids must strictly increase across the whole pull.
            if (last != null && deviceUid <= last) {
                throw ReaderApiException(0, "阅读位置分页未推进", true)
            }
            states.add(state)
            last = deviceUid
        }
        // has_more must be a JSON boolean: a missing key or the string "true" throws.
        val hasMore = response.opt("has_more") as? Boolean
            ?: throw ReaderApiException(0, "阅读位置分页标记缺失", true)
        // org.json's isNull is true both for an explicit null and for an absent key, so either one
        // gives a null cursor.
        val next = if (response.isNull("next_device_uid")) null else response.optString("next_device_uid")
        if (!hasMore) {
            if (next != null) {
                throw ReaderApiException(0, "阅读位置末页标记错误", true)
            }
            // Because the write happens only after every page has passed, a failure on any page
            // leaves the stored progress as it was.
            database.withTransaction {
                // An early return skips every write but still reaches the break, and the final
                // check then returns null.
                if (ReaderTargets.current(appContext) != target) return@withTransaction
                if (database.bookDao().liveByHash(bookSha256) == null) return@withTransaction
                database.readerSyncDao().putIdentity(
                    ReaderIdentityEntity(
                        target.endpoint,
                        target.fingerprint,
                        accountId,
                        System.currentTimeMillis(),
                    )
                )
                // Clearing before inserting makes the stored rows exactly the pulled set, so
                // devices the server no longer lists disappear.
                database.readerSyncDao().clearProgressForBook(key, bookSha256)
                for (state in states) {
                    database.readerSyncDao().putProgress(
                        ReaderProgressEntity(
                            key,
                            bookSha256,
                            state.getString("device_uid"),
                            state.getLong("client_revision"),
                            state.getLong("observed_at_ms"),
                            state.toString(),
                        )
                    )
                }
                database.syncPullReceiptDao().put(
                    SyncPullReceiptEntity(
                        "reader",
                        ResumePullScope.reader(target, key),
                        bookSha256,
                        System.currentTimeMillis(),
                        JSONArray(states).toString(),
                    )
                )
            }
            break
        }
        // A non-final page must be non-empty, and its next cursor must equal its last uid and
        // differ from the previous cursor, e.g. after "a", a page ending at "c" must return next
        // "c".
        if (progress.length() == 0 || next == null || next != last || next == after) {
            throw ReaderApiException(0, "阅读位置分页无效", true)
        }
        page++
        after = next
    }
    // Checked again after the transaction, because the target may have changed while it ran.
    return if (ReaderTargets.current(appContext) == target) target to key else null
}
