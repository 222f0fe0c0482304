package com.zentano.shuhe.data.db

/**
 * Data class equality and hashCode compare partitionKey, entityUid and revision together.
 */
data class ReaderProgressCounterEntity(
    val partitionKey: String,
    val entityUid: String,
    val revision: Long
)
