package com.zentano.shuhe.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One reading-session row — a continuous span the user spent inside the Reader, with the
 * counters (pages turned / chapters visited / highlights added, durationMs) accumulated
 * for the duration of that visit.
 */
@Entity(
    tableName = "reading_sessions",
    indices = [Index("startedAt"), Index("uid")],
)
/**
 * id defaults to 0 so Room assigns a fresh key on insert. uid and startedAt are indexed (not uniquely),
 * as MIGRATION_3_4 creates them. The snapshot fields default to null so callers can leave them out. The remote column
 * defaults to 0 in the schema, so existing rows read as false when the column is added.
 */
data class ReadingSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Stable identifier of the row. */
    val uid: String = newUid(),
    /** Hash of the book the session was reading. */
    val bookHash: String?,
    /** Snapshot of the book title at write time. */
    val bookTitle: String?,
    val startedAt: Long,
    val endedAt: Long,
    val durationMs: Long,
    val pagesTurned: Int,
    val chaptersVisited: Int,
    val highlightsAdded: Int,
    val startChapter: Int,
    val endChapter: Int,
    val updatedAt: Long = 0L,
    // ── Position snapshot at session start + end ────────────────────────────
    //
    // The `startedAt`/`endedAt` timestamps tell *when* the session was; these
    // tell *where in the book* it was. Null when the position is unknown.
    /** Character offset (within `startChapter`) at session-open time. */
    val startOffset: Int? = null,
    /** Character offset (within `endChapter`) at session-close time. */
    val endOffset: Int? = null,
    /** Page index at session start. */
    val startPage: Int? = null,
    /** Page index at session end. */
    val endPage: Int? = null,
    /** Total page count. */
    val totalPages: Int? = null,
    // ── Reading-settings snapshot ───────────────────────────────────────────
    //
    // Typography / layout preferences recorded with the session. Null = not
    // recorded for this session.
    val fontSize: Int? = null,
    val fontFamily: String? = null,
    val lineHeight: Float? = null,
    /** Theme tag. */
    val theme: String? = null,
    /** Screen brightness setting. */
    val screen: String? = null,
    val marginH: Int? = null,
    val marginV: Int? = null,
    /** Device tag. */
    val device: String? = null,
    /** Total book-body character count. */
    val charCount: Int? = null,
    /** true for sessions synced from a remote device. */
    @ColumnInfo(defaultValue = "0") val remote: Boolean = false,
)
