/*
 * Keeps favorite media as one byte file per media id under the app's private files directory. Each
 * call rebuilds the directory path and creates it if missing, and write, read and has all pass the
 * id through safeName so they reach the same file.
 */
package ru.calneria.app.data.cache

import android.content.Context
import java.io.File

/**
 * Local cache for favorite media, stored under the app's private filesDir.
 */
object FavoritesCache {

    private const val DIR_NAME = "favorites_cache"

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, DIR_NAME).apply { mkdirs() }

    /**
     * Turns every character other than a letter, digit, '-' or '_' into '_', e.g. "ab/c.d" gives
     * "ab_c_d"; the result is empty only for an empty id.
     */
    private fun safeName(mediaId: String): String =
        mediaId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")

    fun write(ctx: Context, mediaId: String, bytes: ByteArray) {
        val name = safeName(mediaId)
        if (name.isEmpty()) return
        File(dir(ctx), "$name.bin").writeBytes(bytes)
    }

    fun read(ctx: Context, mediaId: String): ByteArray? {
        val name = safeName(mediaId)
        if (name.isEmpty()) return null
        val f = File(dir(ctx), "$name.bin")
        return if (f.exists()) f.readBytes() else null
    }

    fun has(ctx: Context, mediaId: String): Boolean {
        val name = safeName(mediaId)
        if (name.isEmpty()) return false
        return File(dir(ctx), "$name.bin").exists()
    }

    fun size(ctx: Context): Long =
        dir(ctx).listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    fun clear(ctx: Context) {
        dir(ctx).listFiles()?.forEach { if (it.isFile) it.delete() }
    }
}
