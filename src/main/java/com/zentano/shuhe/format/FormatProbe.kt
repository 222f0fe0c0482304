/*
 * Decides a file's format from its first 2048 bytes in a fixed order: ZIP signature, then MOBI
 * header, then FB2 root tag, then a text heuristic. The file name matters only for the FB2
 * fallback. ZIP files are split into DOCX or EPUB by listing their entries, and MOBI files into
 * AZW3 or MOBI via PdbFile.
 */
package com.zentano.shuhe.format

import com.zentano.shuhe.data.model.BookFormat
import com.zentano.shuhe.format.mobi.PdbFile
import java.io.File
import java.util.zip.ZipFile

/** 按文件头判定真实格式（不信任扩展名）。支持 EPUB / MOBI / AZW3 / TXT / FB2 / DOCX。 */
object FormatProbe {
    /** 判定不出返回 null。 */
    fun detect(
        file: File,
        fileName: String = file.name,
    ): BookFormat? {
        val head = readHead(file, HEAD_BYTES)
        // Every ZIP ends up as DOCX or EPUB; no other format is tried for it.
        if (isZip(head)) {
            return if (isDocx(file)) BookFormat.DOCX else BookFormat.EPUB
        }
        if (PdbFile.isMobiHead(head)) {
            return if (PdbFile.isKf8File(file)) BookFormat.AZW3 else BookFormat.MOBI
        }
        if (isFb2(head)) return BookFormat.FB2
        // 文件头里找不到 FictionBook 时，扩展名为 fb2 且像文本的仍按 FB2 处理。
        if (BookFormat.fromFileName(fileName) == BookFormat.FB2 && looksLikeText(head)) return BookFormat.FB2
        if (looksLikeText(head)) return BookFormat.TXT
        return null
    }

    /**
     * Requires 'P', 'K' and then 3, 5 or 7; the fourth byte is not checked.
     */
    private fun isZip(head: ByteArray): Boolean =
        head.size >= 4 &&
            head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() &&
            (head[2] == 3.toByte() || head[2] == 5.toByte() || head[2] == 7.toByte())

    /** DOCX 是带 OOXML 标记的 ZIP；普通 ZIP 继续交给 EPUB 判定。 */
    private fun isDocx(file: File): Boolean =
        try {
            ZipFile(file).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toSet()
                "[Content_Types].xml" in names && "word/document.xml" in names
            }
        } catch (_: Exception) {
            // An archive that cannot be opened is not DOCX, so it falls back to EPUB.
            false
        }

    private fun isFb2(head: ByteArray): Boolean {
        // Root declaration may be preceded by an encoding declaration and comments.
        val text = String(head, Charsets.ISO_8859_1)
        val index = text.indexOf("<FictionBook", ignoreCase = true)
        // ISO-8859-1 maps each byte to one char, so this is a byte offset, and the tag must start
        // within the first 1024 bytes.
        return index in 0 until 1024
    }

    private fun isUtf16Bom(head: ByteArray): Boolean {
        if (head.size < 2) return false
        return (head[0] == 0xFF.toByte() && head[1] == 0xFE.toByte()) ||
            (head[0] == 0xFE.toByte() && head[1] == 0xFF.toByte())
    }

    /**
     * UTF-16 文本会天然大量出现 NUL 字节，不能直接按二进制拒绝；
     * 带 BOM 的 UTF-16 文本直接认作文本。
     */
    private fun looksLikeText(head: ByteArray): Boolean {
        if (head.isEmpty()) return false
        if (isUtf16Bom(head)) return true
        var suspect = 0
        for (byte in head) {
            val b = byte.toInt() and 0xFF
            // A single NUL byte rules out text unless a UTF-16 BOM was found first.
            if (b == 0) return false
            if (b < 0x20 && b != 0x09 && b != 0x0A && b != 0x0D && b != 0x0C) suspect++
        }
        // At most one suspect control byte per 50 bytes is allowed: a full 2048-byte head passes
        // with 40 (2000 ≤ 2048) but fails with 41 (2050).
        return suspect * 50 <= head.size
    }

    private fun readHead(
        file: File,
        size: Int,
    ): ByteArray =
        try {
            file.inputStream().use { input ->
                val buf = ByteArray(size)
                var read = 0
                while (read < size) {
                    val n = input.read(buf, read, size - read)
                    if (n <= 0) break
                    read += n
                }
                // A short file gives a trimmed array, and a read error gives an empty one, which
                // the ZIP, FB2 and text checks all reject.
                if (read == size) buf else buf.copyOf(read)
            }
        } catch (_: Exception) {
            ByteArray(0)
        }

    private const val HEAD_BYTES: Int = 2048
}
