/*
 * Room table recording reading segments, each keyed by a string uid and holding its session,
 * timing, time zone, spine, offset and page positions, and activity counts.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Separate indices on sessionId and endedAtMs serve lookups by session and filtering or ordering
 * by end time; endedAtMs is nullable, so a segment may be stored with no end time.
 */
@Entity(tableName = "reader_segments", indices = [Index("sessionId"), Index("endedAtMs")])
data class ReaderSegmentEntity(
    @PrimaryKey val uid: String,
    val sessionId: Long,
    val partitionKey: String,
    val endpoint: String,
    val tokenFingerprint: String,
    val accountUid: String?,
    val fileSha256: String,
    val startedAtMs: Long,
    val observedAtMs: Long,
    val endedAtMs: Long?,
    val durationMs: Long,
    val localDate: String,
    val timezone: String,
    val utcOffsetMinutes: Int,
    val pagesTurned: Int,
    val chaptersVisited: Int,
    val highlightsAdded: Int,
    val startSpine: Int,
    val startOffset: Int,
    val endSpine: Int,
    val endOffset: Int,
    val startPage: Int,
    val endPage: Int,
    val totalPages: Int,
    val revision: Long,
    val deviceUid: String? = null,
    val configurationEpoch: Long = 0
)
