/*
 * Wraps a file stream and feeds each byte returned by its read methods into a SHA-256 digest. At
 * end of input, the lowercase hex digest is compared with the expected hash, and a mismatch throws
 * an IOException.
 */
package com.zentano.shuhe.sync

import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.security.MessageDigest

internal class HashVerifyingInputStream(
    private val expectedHash: String,
    stream: FileInputStream,
) : FilterInputStream(stream) {
    private val digest = MessageDigest.getInstance("SHA-256")
    private var checked = false
    private fun verifyEnd() {
        // The digest resets after digest(), so this flag ensures the comparison runs only once,
        // even if end of input is read repeatedly.
        if (checked) return
        checked = true
        if (digest.digest().joinToString("") { "%02x".format(it) } != expectedHash) {
            throw IOException("上传期间书籍内容发生变化")
        }
    }
    override fun read(): Int {
        val value = super.read()
        if (value < 0) verifyEnd() else digest.update(value.toByte())
        return value
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = super.read(buffer, offset, length)
        if (count < 0) verifyEnd() else if (count > 0) digest.update(buffer, offset, count)
        return count
    }
}
