/*
 * Keeps one JSON file per book id in the app's files directory, holding a parsed BookIndex stamped
 * with a schema version, the parser format and the book file's length and modification time. load
 * returns an index only when every stamp matches the current file. save stamps the file as it is
 * at save time, so callers parse, save, and later load. All disk access is synchronous and goes
 * through one lock per instance, and errors become null or a log line instead of exceptions.
 */
package com.zentano.shuhe.format

import android.content.Context
import android.util.Log
import com.zentano.shuhe.data.model.TocEntry
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 书籍结构索引的磁盘缓存：每本书缓存一份 [BookIndex]（目录 + 字数前缀 + 结构），
 * 打开时把缓存交给 [BookSourceFactory.open]，省去逐章解析。
 * 同一本书再次打开只校验文件长度 / 最后修改时间即可复用。
 *
 * 索引是缓存：坏了、读不了、版本不符都静默丢弃，交由调用方重解析重写，不阻断打开书。
 * 这里同步读写磁盘。
 */
class BookIndexStore(context: Context) {

    /**
     * Entries live here as bookId.json; the directory is created lazily by save, not by the
     * constructor.
     */
    private val dir = File(context.filesDir, DIR)
    /**
     * Serializes load, save and delete on this instance, so a load never interleaves with a save
     * or delete made through the same store.
     */
    private val lock = Any()

    /**
     * 取出缓存的索引。命中必须满足：版本、解析器格式、源文件长度 / 最后修改时间都对得上——
     * 任一对不上即视为过期返回 null，交由调用方重解析重写。
     */
    fun load(
        bookId: Long,
        bookFile: File,
        format: String,
    ): BookIndex? {
        // Non-positive ids and a missing book file return null at once, because the length and
        // modified stamps cannot be compared without a real file.
        if (bookId <= 0 || !bookFile.isFile) return null
        return synchronized(lock) { loadLocked(bookId, bookFile, format) }
    }

    private fun loadLocked(
        bookId: Long,
        bookFile: File,
        format: String,
    ): BookIndex? {
        val file = File(dir, "$bookId.json")
        if (!file.isFile) return null
        return runCatching {
            val json = JSONObject(file.readText())
            // These returns leave loadLocked directly: a stale stamp yields null but keeps the
            // file, which the next save to the same id overwrites.
            if (json.optInt("version", -1) != VERSION) return null
            if (json.optString("format") != format) return null
            if (json.optLong("fileLength", -1) != bookFile.length()) return null
            if (json.optLong("fileModified", -1) != bookFile.lastModified()) return null

            val chapterCount = json.optInt("chapterCount", -1)
            if (chapterCount < 0) return null
            val prefixArray = json.optJSONArray("prefixCounts") ?: return null
            // The prefix array has one more entry than there are chapters; with chapterCount 3 it
            // needs 4 values, for example [0,120,300,450].
            if (prefixArray.length() != chapterCount + 1) return null
            val prefixCounts = IntArray(chapterCount + 1) { prefixArray.getInt(it) }
            // 前缀和必须非负——坏索引要丢而不是拖进 percentAt。
            if (prefixCounts.any { it < 0 }) return null
            // A missing charCount defaults to the last prefix value, and a stored one must equal
            // it, so in the example above only 450 passes.
            val charCount = json.optInt("charCount", prefixCounts[chapterCount])
            if (charCount != prefixCounts[chapterCount]) return null

            val titles = HashMap<Int, String>()
            json.optJSONObject("titles")?.let { obj ->
                obj.keys().forEach { key ->
                    key.toIntOrNull()?.let { titles[it] = obj.getString(key) }
                }
            }

            val toc = ArrayList<TocEntry>()
            // A missing toc array just gives an empty table of contents, while a missing or empty
            // structure below rejects the entry.
            val tocArray = json.optJSONArray("toc").orEmpty()
            for (i in 0 until tocArray.length()) {
                val entry = tocArray.getJSONObject(i)
                toc.add(
                    TocEntry(
                        spineIndex = entry.getInt("spineIndex"),
                        title = entry.getString("title"),
                        anchor = entry.optString("anchor").takeIf { it.isNotEmpty() },
                        depth = entry.optInt("depth", 0),
                    ),
                )
            }

            val structureArray = json.optJSONArray("structure") ?: return null
            val structure = ArrayList<String>()
            for (i in 0 until structureArray.length()) {
                structure.add(structureArray.getString(i))
            }
            if (structure.isEmpty()) return null

            BookIndex(
                format = format,
                chapterCount = chapterCount,
                charCount = charCount,
                prefixCounts = prefixCounts,
                titles = titles,
                toc = toc,
                structure = structure,
            )
        }.getOrElse {
            // Only thrown errors, such as bad JSON or wrong value types, reach here, and unlike
            // the stamp mismatches above they delete the entry.
            runCatching { file.delete() }
            Log.w(TAG, "解析缓存损坏，已丢弃：book=$bookId", it)
            null
        }
    }

    /** 落盘缓存：写临时文件再改名，不会写出半截 JSON。 */
    fun save(
        bookId: Long,
        bookFile: File,
        index: BookIndex,
    ) {
        if (bookId <= 0 || !bookFile.isFile) return
        synchronized(lock) {
            runCatching {
                // If the directory cannot be created, this returns from save silently, without
                // logging.
                if (!dir.isDirectory && !dir.mkdirs()) return
                val json =
                    JSONObject().apply {
                        put("version", VERSION)
                        put("format", index.format)
                        put("fileLength", bookFile.length())
                        put("fileModified", bookFile.lastModified())
                        put("chapterCount", index.chapterCount)
                        put("charCount", index.charCount)
                        put("prefixCounts", JSONArray().apply { index.prefixCounts.forEach { put(it) } })
                        put(
                            "titles",
                            JSONObject().apply { index.titles.forEach { (k, v) -> put(k.toString(), v) } },
                        )
                        put(
                            "toc",
                            JSONArray().apply {
                                index.toc.forEach { e ->
                                    put(
                                        JSONObject().apply {
                                            put("spineIndex", e.spineIndex)
                                            put("title", e.title)
                                            // A null anchor is left out, and load turns an absent
                                            // or empty anchor back into null.
                                            if (e.anchor != null) put("anchor", e.anchor)
                                            put("depth", e.depth)
                                        },
                                    )
                                }
                            },
                        )
                        put("structure", JSONArray(index.structure))
                    }
                val target = File(dir, "$bookId.json")
                val tmp = File(dir, "$bookId.json.tmp")
                tmp.writeText(json.toString())
                // If the rename fails, the tmp content is copied over the target and the tmp file
                // is removed. This fallback is a plain copy, not a single rename.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
            }.onFailure { Log.w(TAG, "写解析缓存失败：book=$bookId", it) }
        }
    }

    fun delete(bookId: Long) {
        if (bookId <= 0) return
        synchronized(lock) { runCatching { File(dir, "$bookId.json").delete() } }
    }

    private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

    private companion object {
        const val DIR = "book-index"
        const val TAG = "ShuheParse"
        // Raising this makes every existing entry fail the version check in load, so all books are
        // reparsed and rewritten.
        const val VERSION = 3
    }
}
