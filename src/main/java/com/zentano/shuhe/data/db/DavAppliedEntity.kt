package com.zentano.shuhe.data.db

/**
 * headsJson and valueJson hold JSON as raw text, not parsed objects.
 */
data class DavAppliedEntity(
    val target: String,
    val kind: String,
    val entityKey: String,
    val headsJson: String,
    val valueJson: String
)
