/*
 * Selects downloadable inbox items that are missing locally, keeping one item per SHA-256.
 */
package com.zentano.shuhe.sync

object CoReadingImport {
    fun pending(
        items: List<CoReadingInboxItem>,
        localHashes: Set<String>
    ): List<CoReadingInboxItem> =
        items.asSequence()
            .filter { it.delivery?.fileState?.canDownload == true }
            .filter { it.sha256 != null && it.sha256 !in localHashes }
            .filter { it.format != null }
            .sortedByDescending { it.book?.title?.isNotBlank() == true }
            .distinctBy { it.sha256 }
            .toList()
}
