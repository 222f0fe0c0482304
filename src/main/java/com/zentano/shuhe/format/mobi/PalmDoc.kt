package com.zentano.shuhe.format.mobi

// MOBI 正文常用的 PalmDoc LZ77 解压。只做字节搬运，不做分行（分行归上层）。
//
// 控制字节语义：
//   0x00               原样字面 0
//   0x01~0x08          后跟 N 字节原样（N = 本字节值）
//   0x09~0x7F          直接字面（本字节值）
//   0x80~0xBF          复制对：本字节低 6 位与下一字节组成 14 位 value。
//                      offset = (value >> 3)  ；length = (value & 7) + 3。
//                      copy 的起点从输出尾部倒数 offset 个字节。
//   0xC0~0xFF          空格 + (本字节 xor 0x80)
//
// 超出 [from, to) 的读取一律按坏流处理（返回 null）。

object PalmDoc {

    /**
     * 把 src 的 [from, to) 解压为字节数组；空区间得空数组。
     * 输出超过 limit 或遇坏流（offset=0 / 复制越界 / 字面量越界）返回 null。
     */
    fun decompress(src: ByteArray, from: Int, to: Int, limit: Int = Int.MAX_VALUE): ByteArray? {
        if (to <= from) return ByteArray(0)
        if (limit <= 0) return null
        // 初始容量按 limit 取，夹在 64 字节到 8KB 之间，不够时再倍增。
        var out = ByteArray(minOf(maxOf(limit, 64), 8192))
        var outLen = 0

        fun ensure(n: Int): Boolean {
            if (outLen + n > limit) return false
            if (outLen + n > out.size) {
                var cap = out.size
                while (cap < outLen + n) cap = cap shl 1
                out = out.copyOf(minOf(cap, limit))
            }
            return true
        }

        var i = from
        while (i < to) {
            val byte = src[i]
            val b = byte.toInt() and 0xFF
            i++
            when {
                b == 0 -> {
                    if (!ensure(1)) return null
                    out.set(outLen++, 0)
                }
                b in 1..8 -> {
                    if (i + b > to) return null
                    if (!ensure(b)) return null
                    System.arraycopy(src, i, out, outLen, b)
                    outLen += b
                    i += b
                }
                b in 9..0x7F -> {
                    if (!ensure(1)) return null
                    out.set(outLen++, b)
                }
                b in 0x80..0xBF -> {
                    if (i >= to) return null
                    val next = src[i].toInt() and 0xFF
                    i++
                    val pair = ((b and 0x3F) shl 8) or next
                    val offset = pair shr 3
                    val length = (pair and 0x07) + 3
                    if (offset == 0 || offset > outLen) return null
                    if (!ensure(length)) return null
                    for (step in 0 until length) {
                        val pos = outLen - offset
                        out.set(outLen, out[pos])
                        outLen++
                    }
                }
                else /* 0xC0~0xFF */ -> {
                    if (!ensure(2)) return null
                    out.set(outLen++, 0x20)
                    out.set(outLen++, (b xor 0x80).toByte())
                }
            }
        }
        return out.copyOf(outLen)
    }

    /**
     * 精确长度解：src[from,to) 必须解出恰好 expected 字节才算成功，否则 null。
     * 输出上限设为 expected + 1，超出即停，不必解完整条。
     */
    fun decompressExact(src: ByteArray, from: Int, to: Int, expected: Int): ByteArray? {
        val decoded = decompress(src, from, to, limit = expected + 1) ?: return null
        return if (decoded.size == expected) decoded else null
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun ByteArray.set(index: Int, value: Int) {
        this[index] = value.toByte()
    }
}
