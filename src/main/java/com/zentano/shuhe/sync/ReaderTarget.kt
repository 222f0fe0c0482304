/*
 * Holds one server connection, whose keys scope stored state by endpoint and token fingerprint, or
 * by endpoint and account uid.
 */
package com.zentano.shuhe.sync

data class ReaderTarget(
    val endpoint: String,
    val token: String,
    val fingerprint: String,
    val deviceUid: String,
    val configurationEpoch: Long = 0
) {
    val unboundKey: String get() = "pending:$endpoint:$fingerprint"
    fun accountKey(uid: String): String = "account:$endpoint:$uid"
    fun url(path: String): String = "$endpoint$path"
}
