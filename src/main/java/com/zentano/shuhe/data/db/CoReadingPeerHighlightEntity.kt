/*
 * Caches a peer's highlight keyed by groupUid plus uid, so one uid may exist per group; the
 * (fileSha256, spine) index matches the chapter lookups sorted by start.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "co_reading_peer_highlights", primaryKeys = ["groupUid", "uid"],
    indices = [Index("fileSha256", "spine")])
data class CoReadingPeerHighlightEntity(
    val groupUid: String,
    val uid: String,
    val fileSha256: String,
    val noteUid: String?,
    val authorUid: String,
    val authorName: String,
    val authorAvatar: String?,
    val chapterId: String?,
    val spine: Int,
    val start: Int,
    val end: Int,
    val color: String,
    val style: String,
    val text: String,
    val annotation: String?,
    val lightsJson: String,
)
