package com.zentano.shuhe.format.mobi

import com.zentano.shuhe.format.TextCharset
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

/**
 * MOBI 解析核心：record0 里的 MOBI 头、EXTH 记录，以及正文记录的解压。
 */
object Mobi {
    const val PDB_CREATOR = "MOBI"

    private const val EXTH_SEARCH_FROM = 144
    private const val EXTH_SEARCH_TO = 1024
    const val EXTH_AUTHOR = 100
    const val EXTH_PUBLISHER = 101
    const val EXTH_DESCRIPTION = 103
    const val EXTH_ISBN = 104
    const val EXTH_DATE = 106
    const val EXTH_UPDATED_TITLE = 503
    const val EXTH_LANGUAGE = 524
    /** EXTH 201：封面图像偏移。*/
    const val EXTH_COVER_OFFSET = 201
    /** EXTH 202：thumbnail offset。*/
    const val EXTH_THUMB_OFFSET = 202

    /** 解析指定 record0 的 MOBI section。不是 MOBI 格式时返回 null。*/
    fun parseSection(pdb: PdbFile, record: Int): Section? {
        if (record !in 0 until pdb.recordCount) return null
        val r0 = pdb.read(record)
        if (r0.size < 24) return null
        if (r0.ascii(OFF_MAGIC, 4) != "MOBI") return null

        val compression = r0.be16(OFF_COMPRESSION)
        val textLength = r0.be32Long(OFF_TEXT_LENGTH).toInt()
        val textCount = r0.be16(OFF_TEXT_RECORD_COUNT)
        val textSize = r0.be16(OFF_TEXT_RECORD_SIZE)
        val encryption = r0.be16(OFF_ENCRYPTION)
        val version = r0.be32(OFF_VERSION)
        val encoding = r0.be32(OFF_ENCODING)
        val titleOffset = r0.be32Long(OFF_TITLE_OFFSET).toInt()
        val titleLength = r0.be32Long(OFF_TITLE_LENGTH).toInt()
        val firstImageIndex = r0.be32Long(OFF_FIRST_IMAGE).toInt()

        if (textCount <= 0 || textLength <= 0) return null
        if (record + 1 + textCount > pdb.recordCount) return null

        val exthStart = r0.indexOfAscii("EXTH", EXTH_SEARCH_FROM, minOf(EXTH_SEARCH_TO, r0.size))
        val exth = if (exthStart >= 0) parseExth(r0, exthStart) else emptyMap()

        return Section(
            record = record,
            textStart = record + 1,
            textCount = textCount,
            textSize = textSize,
            textLength = textLength,
            compression = compression,
            encryption = encryption,
            charset = charsetOf(encoding),
            version = version,
            // The header counts its first image from its own record (a KF8 header sits after BOUNDARY).
            imageBase = record + firstImageIndex,
            titleOffset = titleOffset,
            titleLength = titleLength,
            exth = exth,
        )
    }

    /**
     * 找 BOUNDARY 记录，返回紧随其后的 KF8 record0 下标。
     * 没有 BOUNDARY 或其后已无记录时返回 null。
     */
    fun kf8Record(pdb: PdbFile): Int? {
        for (i in 1 until pdb.recordCount) {
            if (pdb.length(i) >= 8 && pdb.head(i, 8).ascii(0, 8) == "BOUNDARY") {
                return if (i + 1 < pdb.recordCount) i + 1 else null
            }
        }
        return null
    }

    /**
     * 取单个 MOBI section 的正文原始字节（未按 charset 解码），最多 textLength 字节。
     * encryption != 0 或压缩用 HUFF/CDIC 抛 IllegalStateException。
     */
    @Throws(IOException::class)
    fun textBytes(pdb: PdbFile, section: Section): ByteArray {
        if (section.encryption != 0) {
            error("这本书带 DRM 保护，无法读取正文")
        }
        if (section.compression == COMPRESSION_HUFF) {
            error("这本书用了暂不支持的压缩方式（HUFF/CDIC）")
        }
        val out = ByteArrayOutputStream(section.textLength.coerceAtLeast(1024))
        var written = 0
        val tailHint = intArrayOf(0)
        for (offset in 0 until section.textCount) {
            val raw = pdb.read(section.textStart + offset)
            val expected = if (offset == section.textCount - 1) {
                section.textLength - offset * section.textSize
            } else {
                section.textSize
            }
            val decoded = recordText(raw, expected, section.compression, tailHint) ?: continue
            val remaining = section.textLength - written
            if (remaining <= 0) break
            if (decoded.size <= remaining) {
                out.write(decoded)
                written += decoded.size
            } else {
                out.write(decoded, 0, remaining)
                written = section.textLength
            }
        }
        return out.toByteArray()
    }

    /** record0 里的完整书名；范围不合法或去空白后为空时返回 null。*/
    fun fullName(section: Section, record0: ByteArray): String? {
        if (section.titleOffset < 0 || section.titleLength <= 0) return null
        if (section.titleOffset > record0.size - section.titleLength) return null
        val slice = decode(record0, section.titleOffset, section.titleOffset + section.titleLength, section.charset)
            .trim()
        return slice.ifEmpty { null }
    }

    /** EXTH 字符串记录（任意 type）。*/
    fun exthString(exth: Map<Int, ByteArray>, type: Int, charset: Charset): String? {
        val data = exth[type] ?: return null
        return decode(data, 0, data.size, charset).trim().ifEmpty { null }
    }

    /** EXTH 整数记录（取前 4 字节；不足 4 字节返回 null）。*/
    fun exthInt(exth: Map<Int, ByteArray>, type: Int): Int? {
        val data = exth[type] ?: return null
        if (data.size < 4) return null
        return data.be32(0)
    }

    /** 把 bytes[from, to) 按 charset 解码；to <= from 时得空串。*/
    fun decode(bytes: ByteArray, from: Int, to: Int, charset: Charset): String {
        return String(bytes, from, maxOf(0, to - from), charset)
    }

    /**
     * 解一条正文记录；解成功或不压缩返回正文字节，不认识的压缩方式返回 null（跳过这条）。
     * 正文记录末尾可能带尾缀字节，直接对整条做 PalmDoc 解会多出内容。
     * 以 expected 为预算做精确解：整条解不准时先按上次成功的去尾量（tailHint）重试，
     * 再逐个去掉 1..MAX_TAIL 字节重试，成功即记下去尾量；都不行就整条按普通方式解。
     */
    private fun recordText(raw: ByteArray, expected: Int, compression: Int, tailHint: IntArray): ByteArray? {
        if (compression == COMPRESSION_NONE) {
            return if (expected > 0 && raw.size > expected) raw.copyOf(expected) else raw
        }
        if (compression != COMPRESSION_PALMDOC) return null
        if (expected <= 0 || expected >= 1 shl 30) {
            return PalmDoc.decompress(raw, 0, raw.size)
        }
        // 精确解：解不出恰好 expected 字节时多半是末尾带尾缀，去尾后重试
        PalmDoc.decompressExact(raw, 0, raw.size, expected)?.let { return it }
        val hint = tailHint[0]
        if (hint in 1..MAX_TAIL && hint < raw.size) {
            PalmDoc.decompressExact(raw, 0, raw.size - hint, expected)?.let { return it }
        }
        for (trim in 1..MAX_TAIL) {
            if (trim >= raw.size) break
            PalmDoc.decompressExact(raw, 0, raw.size - trim, expected)?.let {
                tailHint[0] = trim
                return it
            }
        }
        return PalmDoc.decompress(raw, 0, raw.size)
    }

    private fun charsetOf(encoding: Int): Charset = when (encoding) {
        1252 -> Charset.forName("windows-1252")
        else -> Charsets.UTF_8
    }

    /**
     * 有效字符集：声明为 UTF-8 时原样返回；声明非 UTF-8 时，
     * 样本里带高位字节且是合法 UTF-8 则改用 UTF-8，否则沿用声明。
     */
    fun effectiveCharset(declared: Charset, sample: ByteArray): Charset {
        if (declared == Charsets.UTF_8) return declared
        val hasHighBit = sample.any { (it.toInt() and 0xFF) >= 0x80 }
        if (!hasHighBit) return declared
        return if (TextCharset.isValidUtf8(sample)) Charsets.UTF_8 else declared
    }

    /** EXTH 解析；条数超过 512 或长度不合法时返回空表。*/
    private fun parseExth(r0: ByteArray, at: Int): Map<Int, ByteArray> {
        val headerLen = 12
        if (at + headerLen > r0.size) return emptyMap()
        val totalLen = r0.be32Long(at + 4).toInt()
        val count = r0.be32Long(at + 8).toInt()
        if (count <= 0 || count > 512) return emptyMap()
        if (totalLen < headerLen || at + totalLen > r0.size) return emptyMap()
        val result = HashMap<Int, ByteArray>(count * 2)
        var pos = at + headerLen
        val end = at + totalLen
        for (i in 0 until count) {
            if (pos + 8 > end) break
            val type = r0.be32Long(pos).toInt()
            val size = r0.be32Long(pos + 4).toInt()
            if (size < 8) break
            val payloadStart = pos + 8
            if (size > end - pos) break
            pos += size
            val payload = r0.copyOfRange(payloadStart, pos)
            // 同一 type 多条（极少见）取首条
            if (type !in result) result[type] = payload
        }
        return result
    }

    // 压缩方式常量
    const val COMPRESSION_NONE = 1
    const val COMPRESSION_PALMDOC = 2
    const val COMPRESSION_HUFF = 17480

    /** 正文记录尾缀最多试去的字节数。*/
    private const val MAX_TAIL = 64

    // MOBI 头偏移（record0 开头起算）
    private const val OFF_COMPRESSION = 0
    private const val OFF_TEXT_LENGTH = 4
    private const val OFF_TEXT_RECORD_COUNT = 8
    private const val OFF_TEXT_RECORD_SIZE = 10
    private const val OFF_ENCRYPTION = 12
    private const val OFF_MAGIC = 16      // "MOBI"
    private const val OFF_ENCODING = 28
    private const val OFF_VERSION = 36
    private const val OFF_TITLE_OFFSET = 84
    private const val OFF_TITLE_LENGTH = 88
    private const val OFF_FIRST_IMAGE = 108
}
