/*
 * Holds the full WebP bytes and the preview; mime defaults to WebP.
 */
package ru.calneria.app.media

data class ProcessedImage(val webp: ByteArray, val preview: ByteArray, val mime: String = "image/webp")
