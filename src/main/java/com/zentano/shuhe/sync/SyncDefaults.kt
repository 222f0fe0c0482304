/*
 * Supplies the default WebDAV URL and root folder, and normalizes user-entered root paths.
 */
package com.zentano.shuhe.sync

object SyncDefaults {
    const val URL = "https://dav.jianguoyun.com/dav"
    const val ROOT = "shuhe"

    fun migrateLegacyRoot(raw: String?): String? {
        val trimmed = raw?.trim()?.trim('/')
        // Only the legacy name, ignoring surrounding spaces and slashes, maps to ROOT. Any other
        // input, including null, is returned unchanged and untrimmed.
        return if (trimmed == "moo-reader") ROOT else raw
    }

    fun sanitizeRoot(raw: String): String {
        val segments = raw.trim().split('/')
            .map(String::trim)
            .filter { it.isNotEmpty() && it != "." && it != ".." }
        // For example, " /a/../b/ " splits into "", "a", "..", "b", "", which is filtered to
        // "a/b". Input left empty after filtering yields ROOT.
        return segments.joinToString("/").ifBlank { ROOT }
    }
}
