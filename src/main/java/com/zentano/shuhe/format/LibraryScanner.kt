package com.zentano.shuhe.format

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.zentano.shuhe.data.db.FolderEntity
import com.zentano.shuhe.data.db.ShuheDatabase
import com.zentano.shuhe.data.model.BookFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Bulk-imports every supported ebook found under a SAF tree. Reuses
 * [BookImporter] for the actual import while adding what a bulk scan needs:
 * recursion, source-uri de-duplication, a progress callback, and a
 * [ScanResult] summary.
 */
object LibraryScanner {

    /** Maximum recursion depth for the folder walk. */
    const val MAX_DEPTH = 8

    /**
     * Counts from one scan. [skipped] covers files already imported from the
     * same source uri.
     */
    data class ScanResult(val added: Int, val skipped: Int, val failed: Int) {
        val candidates: Int get() = added + skipped + failed
    }

    /** True when [displayName]'s extension is a format the importer can parse. */
    fun isBookFile(displayName: String?): Boolean =
        !displayName.isNullOrBlank() && BookFormat.fromFileName(displayName) != null

    /**
     * Recursively scans [folder]'s tree and imports unseen files. Files already
     * imported from this exact uri only get their folder assignment refreshed.
     * Per-file failures are counted, not thrown. [onProgress] reports
     * (filesProcessed, filesTotal, currentFileName) for UI feedback.
     */
    suspend fun scan(
        context: Context,
        folder: FolderEntity,
        onProgress: (done: Int, total: Int, current: String) -> Unit = { _, _, _ -> },
    ): ScanResult = withContext(Dispatchers.IO) {
        // An unresolvable tree returns empty counts without marking the folder scanned.
        val root = DocumentFile.fromTreeUri(context, Uri.parse(folder.treeUri))
            ?: return@withContext ScanResult(0, 0, 0)
        val files = ArrayList<DocumentFile>(64)
        collect(root, depth = 0, out = files)

        val database = ShuheDatabase.get(context)
        var added = 0
        var skipped = 0
        var failed = 0
        files.forEachIndexed { index, file ->
            ensureActive()
            // The index is reported before the file is handled, so done counts finished files; the
            // call after the loop reports done == total.
            onProgress(index, files.size, file.name ?: "")
            val sourceKey = file.uri.toString()
            try {
                // A deleted book under this key is imported again.
                val existingId = database.bookDao().findIdBySourceKey(sourceKey)
                    ?.takeIf { database.bookDao().findById(it)?.deletedAt == null }
                if (existingId != null) {
                    database.bookDao().updateSourceFolder(existingId, folder.id)
                    skipped++
                } else {
                    BookImporter.import(context, file.uri, sourceKey, folder.id)
                    added++
                }
            } catch (ce: CancellationException) {
                // Coroutine cancellation arrives as this type, so it is rethrown before the
                // catch-all below can count it as a failed file.
                throw ce
            } catch (_: Exception) {
                failed++
            }
        }
        onProgress(files.size, files.size, "")
        // Only reached when the loop completes; a cancelled scan leaves the folder's scan time
        // unchanged.
        database.folderDao().markScanned(folder.id, System.currentTimeMillis())
        ScanResult(added, skipped, failed)
    }

    private fun collect(dir: DocumentFile, depth: Int, out: MutableList<DocumentFile>) {
        // The root is depth 0, so folders down to nine levels including the root are listed;
        // anything deeper is silently left out.
        if (depth > MAX_DEPTH) return
        val children = try {
            dir.listFiles()
        } catch (_: Exception) {
            return // unreadable subtree — skip, keep scanning the rest
        }
        for (child in children) {
            when {
                child.isDirectory -> collect(child, depth + 1, out)
                child.isFile && isBookFile(child.name) -> out.add(child)
            }
        }
    }
}
