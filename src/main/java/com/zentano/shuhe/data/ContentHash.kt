package com.zentano.shuhe.data

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Streaming SHA-256 content fingerprint, rendered as lowercase hex.
 */
object ContentHash {
    private const val BUFFER = 64 * 1024

    /**
     * Copies [input] to [output] and fingerprints exactly the same bytes.
     * The digest observes the bytes before handing them to [output].
     */
    fun copyAndHash(
        input: InputStream,
        output: OutputStream,
        onBytes: ((Long) -> Unit)? = null,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER)
        var copied = 0L
        while (true) {
            val count = input.read(buffer)
            // read returns -1 at end of stream. A zero count also ends the loop.
            if (count <= 0) break
            digest.update(buffer, 0, count)
            output.write(buffer, 0, count)
            copied += count
            // Receives the running total, not the chunk size: after two full reads it is 131072.
            onBytes?.invoke(copied)
        }
        // Two lowercase hex digits per byte, so 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Any I/O failure, such as a missing file, yields null instead of throwing.
     */
    fun of(file: File): String? = runCatching {
        FileInputStream(file).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER)
            while (true) {
                val count = input.read(buffer)
                if (count <= 0) break
                digest.update(buffer, 0, count)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()
}
