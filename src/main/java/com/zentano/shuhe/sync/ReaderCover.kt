/*
 * Turns a cover image file into a MIME type and Base64 text, or null if it is not decodable or
 * stays too large. It reads only the bounds first, decodes with power-of-two subsampling, scales
 * the long edge down to 600, and compresses to PNG when there is alpha and to JPEG otherwise.
 */
package com.zentano.shuhe.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

object ReaderCover {
    private const val MAX_SIDE = 600
    private const val MAX_IMAGE_BYTES = 524288

    fun encode(path: String?): Pair<String, String>? {
        val file = path?.let(::File)?.takeIf(File::isFile) ?: return null
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, boundsOptions)
        val width = boundsOptions.outWidth
        val height = boundsOptions.outHeight
        // A missing or unreadable image leaves the bounds non-positive.
        if (width <= 0 || height <= 0) return null

        var sampleSize = 1
        val longEdge = max(width, height)
        // Example: a long edge of 2500 gives 2500, 1250, 625, 312 for sampleSize 1, 2, 4 and 8, so
        // 8 is used.
        while (longEdge / sampleSize > MAX_SIDE) sampleSize *= 2
        val bounded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }) ?: return null
        // Example: an 800x400 decode gives a ratio of 0.75 and a 600x300 result.
        val scaled = if (max(bounded.width, bounded.height) > MAX_SIDE) {
            val ratio = MAX_SIDE.toFloat() / max(bounded.width, bounded.height)
            Bitmap.createScaledBitmap(
                bounded,
                (bounded.width * ratio).toInt().coerceAtLeast(1),
                (bounded.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bounded
        }
        return try {
            val alpha = scaled.hasAlpha()
            val format = if (alpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val mime = if (alpha) "image/png" else "image/jpeg"
            val output = ByteArrayOutputStream()
            // Android's PNG encoding is lossless and ignores the quality of 80.
            scaled.compress(format, 80, output)
            // Only opaque images fall back to a lower-quality JPEG, so alpha is kept.
            if (output.size() > MAX_IMAGE_BYTES && !alpha) {
                output.reset()
                scaled.compress(Bitmap.CompressFormat.JPEG, 55, output)
            }
            // Over 524288 bytes even after the fallback, the cover is dropped instead of sent.
            if (output.size() > MAX_IMAGE_BYTES) null
            else mime to Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } finally {
            // scaled may be the same object as bounded, so it is recycled only when distinct. This
            // also runs when compression throws.
            if (scaled !== bounded) scaled.recycle()
            bounded.recycle()
        }
    }
}
