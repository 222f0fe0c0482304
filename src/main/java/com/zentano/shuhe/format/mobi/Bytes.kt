package com.zentano.shuhe.format.mobi

// 小工具：大端读取、ASCII 搜索。支持任意 ByteArray 切片，全部做边界保护，
// 越界一律返回 0，避免一份损坏的 PDB 直接异常退出。

fun ByteArray.be16(pos: Int): Int =
    if (pos < 0 || pos + 2 > size) 0
    else ((this[pos].toInt() and 0xFF) shl 8) or (this[pos + 1].toInt() and 0xFF)

fun ByteArray.be32(pos: Int): Int =
    if (pos < 0 || pos + 4 > size) 0
    else ((this[pos].toInt() and 0xFF) shl 24) or
        ((this[pos + 1].toInt() and 0xFF) shl 16) or
        ((this[pos + 2].toInt() and 0xFF) shl 8) or
        (this[pos + 3].toInt() and 0xFF)

/** 无符号 32 位（用作记录号偏移等，避免负数）。 */
fun ByteArray.be32Long(pos: Int): Long = be32(pos).toLong() and 0xFFFFFFFFL

/** 按高位字节当 Latin-1 读出的 ASCII 片段（PDB 头里是英文，不关心丢高位）。*/
fun ByteArray.ascii(pos: Int, len: Int): String {
    if (pos < 0 || len <= 0 || pos + len > size) return ""
    val sb = StringBuilder(len)
    for (i in pos until pos + len) sb.append((this[i].toInt() and 0xFF).toChar())
    return sb.toString()
}

/** 在 [from, to) 区间内找 ASCII 子串（大小写敏感）的首字节下标；找不到返回 -1。*/
fun ByteArray.indexOfAscii(needle: String, from: Int, to: Int = size): Int {
    if (needle.isEmpty()) return -1
    val max = minOf(to, size)
    val start = maxOf(0, from)
    outer@ for (i in start..max - needle.length) {
        if (this[i] != needle[0].code.toByte()) continue
        var j = 1
        while (j < needle.length) {
            if (this[i + j] != needle[j].code.toByte()) continue@outer
            j++
        }
        return i
    }
    return -1
}

/** 在 [from, to) 区间内找 ASCII 子串（忽略大小写）的首字节下标；找不到返回 -1。*/
fun ByteArray.indexOfAsciiIgnoreCase(needle: String, from: Int, to: Int = size): Int {
    if (needle.isEmpty()) return -1
    val max = minOf(to, size)
    val start = maxOf(0, from)
    outer@ for (i in start..max - needle.length) {
        var j = 0
        while (j < needle.length) {
            if (lower(this[i + j]) != lower(needle[j].code.toByte())) continue@outer
            j++
        }
        return i
    }
    return -1
}

/** 在 [from, size) 里从后往前找 ASCII 子串（忽略大小写）的**最后一次**出现位置；找不到返回 -1。*/
fun ByteArray.lastIndexOfAsciiIgnoreCase(needle: String, from: Int = 0): Int {
    if (needle.isEmpty()) return -1
    for (i in size - needle.length downTo from) {
        var j = 0
        while (j < needle.length) {
            if (lower(this[i + j]) != lower(needle[j].code.toByte())) break
            j++
        }
        if (j == needle.length) return i
    }
    return -1
}

/** 在 [from, to) 区间内找某个字节值（如 '>' == 0x3E）的首下标；找不到返回 -1。*/
fun ByteArray.indexOfByte(value: Byte, from: Int, to: Int = size): Int {
    val max = minOf(to, size)
    val start = maxOf(0, from)
    for (i in start until max) {
        if (this[i] == value) return i
    }
    return -1
}

/** ASCII 大写字母转小写，其余字节原样返回。*/
private fun lower(b: Byte): Byte = if (b in 65..90) (b + 32).toByte() else b
