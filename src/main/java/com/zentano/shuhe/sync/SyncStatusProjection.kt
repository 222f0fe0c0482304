package com.zentano.shuhe.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.room.InvalidationTracker
import com.zentano.shuhe.data.db.ShuheDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

internal object SyncStatusProjection {
    // Emits whenever a sync-related table or preference file changes, plus once on start.
    fun changes(context: Context): Flow<Unit> = callbackFlow {
        val database = ShuheDatabase.get(context)
        val tables = arrayOf(
            "reader_identity", "reader_identity_attempt", "reader_ack", "reader_segments",
            "reader_highlight_owner", "reader_book_owner", "dav_events", "dav_conflicts",
            "dav_applied", "books", "highlights", "progress", "reading_sessions",
            "sync_cursors", "sync_records"
        )
        val observer = object : InvalidationTracker.Observer("reader_outbox", *tables) {
            // A failed trySend is ignored, because a Unit already waiting in the buffer still
            // triggers a fresh snapshot.
            override fun onInvalidated(tables: Set<String>) { trySend(Unit) }
        }
        val preferences = listOf("note", "webdav").map {
            context.getSharedPreferences(it, Context.MODE_PRIVATE)
        }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        database.invalidationTracker.addObserver(observer)
        preferences.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        trySend(Unit)
        // Remove the observer and both listeners when collection stops, so no callbacks outlive
        // the flow.
        awaitClose {
            database.invalidationTracker.removeObserver(observer)
            preferences.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
        }
    }

    suspend fun snapshot(context: Context): Snapshot = Snapshot(
        reader = ReaderSyncStore(context).snapshot(),
        dav = WebDavSyncProjection.snapshot(context),
        webDavScenarios = WebDavSyncConfig(context.getSharedPreferences("webdav", Context.MODE_PRIVATE)).isConfigured
    )

    fun observe(context: Context): Flow<Snapshot> = changes(context)
        .map { snapshot(context) }
        .transformLatest { current ->
            emit(current)
            // Refresh once more when the nearest pending retry time is reached.
            val now = System.currentTimeMillis()
            // Retry times at or before now are dropped; if none remain, no timed refresh is
            // scheduled.
            val next = listOf(current.reader.retryAt, current.dav.retryAt)
                .filter { it > now }.minOrNull() ?: return@transformLatest
            // transformLatest cancels this wait when a new change arrives, so only the newest
            // snapshot's retry time is ever awaited.
            delay(next - now)
            emit(snapshot(context))
        }

    data class Snapshot(
        val reader: ReaderSnapshot,
        val dav: SyncSnapshot,
        val webDavScenarios: Boolean
    )
}
