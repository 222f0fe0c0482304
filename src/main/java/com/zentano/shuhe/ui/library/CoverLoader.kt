package com.zentano.shuhe.ui.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads shelf cover images off the main thread, sampled down to about the cover width. */
object CoverLoader {
    /** Decoded covers by path, modification time and width, up to 24 MB. */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Null for no path, a missing file or one that does not decode. */
    suspend fun load(path: String?, widthPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        val file = path?.let(::File)?.takeIf(File::isFile) ?: return@withContext null
        val key = "${file.absolutePath}:${file.lastModified()}:$widthPx"
        cache.get(key)?.let { return@withContext it }
        // Two-step decode: read the size, then halve while the image stays at least widthPx wide.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= widthPx) sample *= 2
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.also { cache.put(key, it) }
    }
}
