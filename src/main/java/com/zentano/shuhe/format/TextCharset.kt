/*
 * Decodes any byte array to a String by trying, in order, a byte-order mark, an encoding name
 * declared near the start, strict UTF-8, and finally GBK. The declared and UTF-8 candidates are
 * used only if a strict decoder finds no malformed or unmappable bytes. The BOM path trusts the
 * mark without checking.
 */
package com.zentano.shuhe.format

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * 把任意字节数组解码为 String，依次尝试 BOM、内容中声明的编码、UTF-8，最后退回 GBK。
 */
object TextCharset {

    private val UTF8: Charset = Charsets.UTF_8
    private val GBK: Charset = Charset.forName("GBK")
    private val DECL_REGEX = Regex("""(?:encoding|charset)\s*=\s*["']?([A-Za-z0-9_\-]+)""", RegexOption.IGNORE_CASE)

    fun decode(bytes: ByteArray): String {
        // Empty input returns "" before any detection is attempted.
        if (bytes.isEmpty()) return ""
        bomCharset(bytes)?.let { charset ->
            val offset = bomLength(bytes)
            return String(bytes, offset, bytes.size - offset, charset)
        }
        declaredCharset(bytes)?.let { charset ->
            if (isValid(bytes, charset)) return String(bytes, charset)
        }
        if (isValid(bytes, UTF8)) return String(bytes, UTF8)
        // The GBK fallback is not validated, so bytes that are not valid GBK are replaced rather
        // than raising an error.
        return String(bytes, GBK)
    }

    private fun bomCharset(bytes: ByteArray): Charset? {
        return when {
            bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() -> UTF8
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
            else -> null
        }
    }

    /**
     * This is only called after bomCharset has matched, so the first byte alone tells the mark
     * apart: EF means 3 bytes, FF or FE means 2.
     */
    private fun bomLength(bytes: ByteArray): Int = when {
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() -> 3
        bytes.size >= 2 && (bytes[0] == 0xFF.toByte() || bytes[0] == 0xFE.toByte()) -> 2
        else -> 0
    }

    /**
     * ISO-8859-1 maps every byte to one char, so the head can be searched as text whatever its
     * real encoding. Unknown or illegal names give null, and decoding falls through to UTF-8.
     */
    private fun declaredCharset(bytes: ByteArray): Charset? {
        // 仅在前 512 bytes 范围扫编码声明。
        val head = String(bytes, 0, bytes.size.coerceAtMost(512), Charsets.ISO_8859_1)
        val match = DECL_REGEX.find(head) ?: return null
        val name = match.groupValues[1]
        return try { Charset.forName(name) } catch (e: Exception) { null }
    }

    fun isValidUtf8(bytes: ByteArray): Boolean = isValid(bytes, UTF8)

    /**
     * REPORT makes the decoder throw on the first bad sequence, and it decodes the whole buffer.
     */
    private fun isValid(bytes: ByteArray, charset: Charset): Boolean {
        return try {
            charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
            true
        } catch (e: CharacterCodingException) {
            false
        }
    }
}
