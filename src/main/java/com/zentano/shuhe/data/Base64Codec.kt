/*
 * Decodes Base64 text wrapped with line breaks by using the JDK MIME decoder, and turns malformed
 * input into null.
 */
package com.zentano.shuhe.data

import java.util.Base64

/** Base64 解码（FB2 `<binary>` 内容带换行与空白）；内容不合法时返回 null。 */
object Base64Codec {
    fun decode(s: String): ByteArray? =
        try {
            Base64.getMimeDecoder().decode(s.trim())
        } catch (_: IllegalArgumentException) {
            null
        }
}
