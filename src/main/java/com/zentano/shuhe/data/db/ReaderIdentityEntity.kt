/*
 * Room table storing one account uid per endpoint and token fingerprint pair, with its update
 * time.
 */
package com.zentano.shuhe.data.db

import androidx.room.Entity

@Entity(tableName = "reader_identity", primaryKeys = ["endpoint", "tokenFingerprint"])
data class ReaderIdentityEntity(
    val endpoint: String,
    val tokenFingerprint: String,
    val accountUid: String,
    val updatedAt: Long,
)
