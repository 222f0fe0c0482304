/*
 * Validates a PDB container, reads it fully into memory and returns each record as a byte slice
 * between consecutive entries of an offset table. open builds that table and adds one extra final
 * entry equal to the file size, so record i always spans offsets[i] up to offsets[i + 1].
 * isKf8File works without loading the whole file: it reads only the header, the entry table and a
 * few bytes from chosen records.
 */
package com.zentano.shuhe.format.mobi

import java.io.File
import kotlin.math.min

class PdbFile private constructor(
    private val bytes: ByteArray,
    private val offsets: IntArray,
    val type: String,
    val creator: String
) {
    /**
     * The extra final offset is not a record, so it is subtracted from the count.
     */
    val recordCount: Int
        get() = offsets.size - 1

    /**
     * For example, with offsets [100, 250, 400], record 0 and record 1 are each 150 bytes long,
     * and record 1 ends at the file end.
     */
    fun length(index: Int): Int = offsets[index + 1] - offsets[index]

    fun read(index: Int): ByteArray =
        bytes.copyOfRange(offsets[index], offsets[index + 1])

    /**
     * The slice is clamped to the record's end, so a size larger than the record returns the whole
     * record.
     */
    fun head(index: Int, size: Int): ByteArray =
        bytes.copyOfRange(offsets[index], min(offsets[index] + size, offsets[index + 1]))

    companion object {
        /** PDB 头：name + attrs + version + ctime + mtime + btime + modNo + info + sort + type + creator + uniqueIDSeed + 记录数 */
        private const val HEADER_SIZE = 78
        private const val RECORD_COUNT_OFFSET = 76
        private const val RECORD_INFO_SIZE = 8
        private const val TYPE_OFFSET = 60
        private const val CREATOR_OFFSET = 64
        private const val MOBI_MAGIC = 16
        private const val MOBI_VERSION = 36

        const val MAX_BYTES = 256L * 1024 * 1024

        /**
         * 解析 PDB 头与记录偏移表。非法文件返回 null，超过 [MAX_BYTES] 抛出
         * IllegalArgumentException。整个文件读入内存。
         */
        fun open(file: File): PdbFile? {
            val size = file.length()
            if (size < HEADER_SIZE) return null
            require(size <= MAX_BYTES) { "文件过大，暂不支持导入" }
            val bytes = file.readBytes()
            val count = bytes.be16(RECORD_COUNT_OFFSET)
            if (count <= 0) return null
            // The entry table must fit inside the file. For example, a count of 10 needs at least
            // 78 + 80 = 158 bytes.
            if (HEADER_SIZE + count * RECORD_INFO_SIZE > bytes.size) return null
            val offsets = IntArray(count + 1)
            for (i in 0 until count) {
                val offset = bytes.be32(HEADER_SIZE + i * RECORD_INFO_SIZE)
                // Offsets must lie inside the file and must not decrease. This keeps every length
                // non-negative and keeps copyOfRange within bounds.
                if (offset < HEADER_SIZE || offset > bytes.size) return null
                if (i > 0 && offset < offsets[i - 1]) return null
                offsets[i] = offset
            }
            // This final offset lets the last record end at the file end.
            offsets[count] = bytes.size
            return PdbFile(
                bytes, offsets,
                type = bytes.ascii(TYPE_OFFSET, 4),
                creator = bytes.ascii(CREATOR_OFFSET, 4)
            )
        }

        /**
         * PDB 头的 creator 字段是否为 "MOBI"。
         */
        fun isMobiHead(head: ByteArray): Boolean =
            head.size >= CREATOR_OFFSET + 4 && head.ascii(CREATOR_OFFSET, 4) == Mobi.PDB_CREATOR

        /**
         * 是否为 KF8 文件：record 0 的 MOBI 头版本 ≥ 8，或其后某条记录以
         * "BOUNDARY" 开头（多头文件）。读取出错时返回 false。
         */
        fun isKf8File(file: File): Boolean {
            val size = file.length()
            if (size < HEADER_SIZE || size > MAX_BYTES) return false
            return try {
                java.io.RandomAccessFile(file, "r").use { raf ->
                    val header = ByteArray(HEADER_SIZE)
                    raf.readFully(header)
                    val count = header.be16(RECORD_COUNT_OFFSET)
                    // The count is capped before count * 8 bytes are allocated for the entry
                    // table.
                    if (count <= 0 || count > 1_048_576) return@use false
                    val offsets = ByteArray(count * RECORD_INFO_SIZE)
                    raf.readFully(offsets)
                    // record 0 的 MOBI 头版本 ≥ 8 即为 KF8
                    val record0 = offsets.be32(0)
                    if (isVersion8(raf, size, record0)) return@use true
                    // 否则扫其后记录找 BOUNDARY（"BOUNDARY"）。以下一记录的起点
                    // (或文件尾)作上界，界内够 8 字节才读
                    val signature = ByteArray(8)
                    for (i in 1 until count) {
                        val start = offsets.be32(i * RECORD_INFO_SIZE)
                        // Records that start at 0, at a negative offset or past the file end are
                        // skipped rather than read.
                        if (start <= 0 || start.toLong() >= size) continue
                        // The last record runs to the file end because it has no following entry.
                        val end = if (i + 1 < count) offsets.be32((i + 1) * RECORD_INFO_SIZE) else size.toInt()
                        if (end - start < signature.size) continue
                        raf.seek(start.toLong())
                        raf.readFully(signature)
                        if (signature.ascii(0, signature.size) == "BOUNDARY") return@use true
                    }
                    false
                }
            } catch (_: Throwable) {
                false
            }
        }

        private fun isVersion8(raf: java.io.RandomAccessFile, size: Long, record0: Int): Boolean {
            // The 4-byte version field at offset 36 must lie inside the file. This also covers the
            // magic at offset 16.
            if (record0 <= 0 || record0 + MOBI_VERSION + 4 > size) return false
            val magic = ByteArray(4)
            raf.seek((record0 + MOBI_MAGIC).toLong())
            raf.readFully(magic)
            if (magic.ascii(0, 4) != "MOBI") return false
            val version = ByteArray(4)
            raf.seek((record0 + MOBI_VERSION).toLong())
            raf.readFully(version)
            return version.be32(0) >= 8
        }
    }
}
