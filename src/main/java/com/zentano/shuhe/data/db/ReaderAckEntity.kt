/*
 * Room entity for the reader_ack table, holding a revision, server version and optional remote
 * uid, payload, etag and local snapshot for one tracked entity.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

/**
 * The composite key allows one row per partition, kind and uid triple.
 */
@Entity(
    tableName = "reader_ack",
    primaryKeys = ["partitionKey", "kind", "entityUid"]
)
data class ReaderAckEntity(
    val partitionKey: String,
    val kind: String,
    val entityUid: String,
    val revision: Long,
    val serverVersion: Long = 0,
    val remoteUid: String? = null,
    val payload: String? = null,
    val metadataEtag: String? = null,
    val updatedAt: Long,
    val localSnapshot: String? = null,
    val preserveLocal: Boolean = false,
    val decisionRevision: Long = 0
)
