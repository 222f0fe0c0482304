/*
 * Groups a delivery's file state with its attempt count, last error and install flag.
 */
package com.zentano.shuhe.sync

data class CoReadingDelivery(
    val fileState: CoReadingFileState,
    val state: String?,
    val attemptCount: Int,
    val lastError: String?,
    val installRequired: Boolean
)
