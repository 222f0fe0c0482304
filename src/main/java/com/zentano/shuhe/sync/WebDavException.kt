/*
 * Exception for WebDAV failures, carrying a numeric status with its message.
 */
package com.zentano.shuhe.sync

class WebDavException(
    val status: Int,
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
