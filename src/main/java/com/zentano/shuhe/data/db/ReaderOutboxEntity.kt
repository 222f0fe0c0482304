/*
 * Room table of queued outbound items, each with a payload, endpoint, token fingerprint, revision,
 * due and retry times, attempts, block details, conflict data and an optional local snapshot.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per partition key, kind and entity uid, while the dueAt
 * index speeds queries on due time.
 */
@Entity(
    tableName = "reader_outbox",
    indices = [Index(value = ["partitionKey", "kind", "entityUid"], unique = true), Index("dueAt")],
)
data class ReaderOutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val partitionKey: String,
    val endpoint: String,
    val tokenFingerprint: String,
    val accountUid: String?,
    val kind: String,
    val entityUid: String,
    val fileSha256: String,
    val revision: Long,
    val payload: String,
    val dueAt: Long,
    val retryAt: Long = 0L,
    val attempts: Int = 0,
    val blockedReason: String? = null,
    val blockedCode: String? = null,
    val conflictJson: String? = null,
    val autoMerges: Int = 0,
    val updatedAt: Long,
    val localSnapshot: String? = null,
)
