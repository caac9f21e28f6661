/*
 * Turns raw image bytes into a full-size WebP and a WebP preview at most 320 pixels on its longer
 * side, rejecting SVG, unreadable or oversized input. It reads only the bounds first, then decodes
 * with a power-of-two sample size that keeps the decoded pixels under the memory budget, then
 * compresses twice. Each rejection is reported before ImageProcessingException is thrown. The work
 * runs on Dispatchers.Default.
 */
package ru.calneria.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager

object ImageProcessor {

    private const val MAX_DIM = 8192
    private const val PREVIEW_MAX = 320
    private const val MEM_BUDGET_BYTES = 100L * 1024L * 1024L // ~100MB decoded-pixel guard

    /**
     * Any exception from the report is discarded, so a failed report never replaces the rejection
     * thrown after it.
     */
    private suspend fun reportViolation(reason: String) {
        try { TransportManager.api.reportViolation("malformed_image", buildJsonObject { put("reason", reason) }) } catch (e: Exception) {}
    }

    suspend fun processImage(bytes: ByteArray, mime: String, name: String): ProcessedImage = withContext(Dispatchers.Default) {
        if (mime == "image/svg+xml" || name.endsWith(".svg", ignoreCase = true)) {
            reportViolation("svg_rejected")
            throw ImageProcessingException("image-rejected")
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) {
            reportViolation("decode-bounds-failed")
            throw ImageProcessingException("image-rejected")
        }
        if (w > MAX_DIM || h > MAX_DIM) {
            reportViolation("oversized-dims:${w}x${h}")
            throw ImageProcessingException("image-rejected")
        }

        // Double the sample size until the decoded ARGB bitmap fits the memory budget
        var sample = 1
        // Example: 8192x8192 needs 268,435,456 bytes at sample 1, while sample 2 gives 4096x4096x4
        // = 67,108,864, under 104,857,600, so the sample is 2.
        while ((w / sample).toLong() * (h / sample).toLong() * 4L > MEM_BUDGET_BYTES) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val source = try {
            // The decode-null exception is caught just below and rethrown as image-rejected.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: throw ImageProcessingException("decode-null")
        } catch (e: Exception) {
            reportViolation("decode-failed:${e.message}")
            throw ImageProcessingException("image-rejected")
        }
        try {
            val format = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            val full = ByteArrayOutputStream().also { source.compress(format, 92, it) }
            // Capped at 1 so small images are never enlarged: for example, 1280x960 gives 0.25 and
            // a 320x240 preview.
            val scale = min(1f, PREVIEW_MAX.toFloat() / max(source.width, source.height))
            var thumb = Bitmap.createScaledBitmap(source, max(1, (source.width * scale).toInt()), max(1, (source.height * scale).toInt()), true)
            val prev = ByteArrayOutputStream().also { thumb.compress(format, 80, it) }
            // The thumbnail is recycled only when it is a separate bitmap, because source is
            // recycled in finally.
            if (thumb != source) thumb.recycle()
            ProcessedImage(webp = full.toByteArray(), preview = prev.toByteArray())
        } finally {
            source.recycle()
        }
    }
}
