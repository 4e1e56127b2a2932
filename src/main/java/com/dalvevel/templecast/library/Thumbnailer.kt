package com.dalvevel.templecast.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

/**
 * Generates small JPEG thumbnails for grid display. Video frames come from
 * [MediaMetadataRetriever] at the 1-second mark; images are down-sampled with
 * [BitmapFactory]. Output is a JPEG in the library thumbnail directory named after
 * the item's content hash, so repeat generation is skipped.
 */
class Thumbnailer(private val context: Context, private val library: MediaLibrary) {

    private val maxEdge = 640

    /** Returns the absolute thumbnail file path, or "" on failure. */
    fun fromVideo(file: File, hash: String): String {
        val out = File(library.thumbDir, "$hash.jpg")
        if (out.exists()) return out.absolutePath
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            // The time is in microseconds, so this is the 1-second mark. On null, finally still
            // releases the retriever.
            val frame = mmr.getFrameAtTime(1_000_000) ?: return ""
            writeScaled(frame, out)
            out.absolutePath
        } catch (_: Exception) { "" } finally { mmr.release() }
    }

    fun fromImage(file: File, hash: String): String {
        val out = File(library.thumbDir, "$hash.jpg")
        if (out.exists()) return out.absolutePath
        return try {
            // The first pass reads only the dimensions. If the file can't be decoded, the second
            // decode returns null and the result is "".
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight)
            opts.inJustDecodeBounds = false
            val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return ""
            writeScaled(bmp, out)
            out.absolutePath
        } catch (_: Exception) { "" }
    }

    private fun sampleSize(w: Int, h: Int): Int {
        var s = 1
        var width = w; var height = h
        // Halves while the next half still reaches maxEdge. For 4000x3000: 2000x1500, then
        // 1000x750, so s is 4. Then writeScaled brings that to 640x480.
        while (width / 2 >= maxEdge || height / 2 >= maxEdge) { width /= 2; height /= 2; s *= 2 }
        return s
    }

    private fun writeScaled(src: Bitmap, out: File) {
        // coerceAtLeast guards against division by zero for a zero-sized bitmap. Images already
        // within 640 are written unscaled.
        val scale = maxEdge.toFloat() / maxOf(src.width, src.height).coerceAtLeast(1)
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
            src, (src.width * scale).toInt().coerceAtLeast(1),
            (src.height * scale).toInt().coerceAtLeast(1), true
        ) else src
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // Only the scaled copy is recycled. src is left as it is.
        if (bmp !== src) bmp.recycle()
    }
}
