package com.zentano.shuhe.data.db

/**
 * All head ids sit in one JSON string rather than a list.
 */
data class DavConflictEntity(
    val target: String,
    val kind: String,
    val entityKey: String,
    val headIdsJson: String
)
