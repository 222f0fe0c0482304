package com.zentano.shuhe.data.db

/**
 * The generated equals and hashCode compare bytes by array reference, not by content.
 */
data class DavEventEntity(
    val target: String,
    val eventId: String,
    val kind: String,
    val entityKey: String,
    val path: String,
    val bytes: ByteArray,
    val uploaded: Boolean
)
