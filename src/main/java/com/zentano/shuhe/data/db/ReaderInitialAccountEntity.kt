package com.zentano.shuhe.data.db

/**
 * Built from partitionKey alone, a row gets id 1 and backfillCompleted false.
 */
data class ReaderInitialAccountEntity(
    val id: Int = 1,
    val partitionKey: String,
    val backfillCompleted: Boolean = false,
)
