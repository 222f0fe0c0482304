/*
 * Carries a reader API failure's status code, with flags for retry, connection failure and
 * corruption and an optional earliest retry time.
 */
package com.zentano.shuhe.sync

import org.json.JSONObject

class ReaderApiException(
    val status: Int,
    message: String,
    val retryable: Boolean = false,
    val connectionFailure: Boolean = false,
    val details: JSONObject? = null,
    val retryNotBefore: Long? = null,
    val corrupt: Boolean = false,
) : Exception(message)
