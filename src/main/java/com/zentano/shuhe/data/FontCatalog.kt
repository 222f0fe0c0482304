/*
 * Lists system font family names by scanning font configuration XML with a regex.
 */
package com.zentano.shuhe.data

import java.io.File

object FontCatalog {
    private val FAMILY_RE = Regex("""<family[^>]*\bname="([^"]+)"""")
    // Font configuration files probed in order; the first yielding families wins.
    private val CONFIG_PATHS = listOf("/system/etc/fonts.xml", "/system/etc/system_fonts.xml")

    /**
     * Blank names and duplicates are dropped and the result is sorted, so two families named
     * "serif" yield one entry.
     */
    fun familiesFromConfig(xml: String): List<String> =
        FAMILY_RE.findAll(xml)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
            .toList()

    fun systemFamilies(): List<String> {
        for (path in CONFIG_PATHS) {
            val file = File(path)
            if (!file.isFile) continue
            // A read or match failure counts as an empty result, and the loop falls through to the
            // next path.
            val families = runCatching { familiesFromConfig(file.readText()) }.getOrNull()
            if (!families.isNullOrEmpty()) return families
        }
        return emptyList()
    }
}
