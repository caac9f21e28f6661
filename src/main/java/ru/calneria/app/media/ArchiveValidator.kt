/*
 * Screens uploaded archives by file-name extension, total unpacked size, nesting and compression
 * ratio, entirely in memory. validateArchive takes the format from the name: denied extensions are
 * rejected and non-archive names pass. Allowed formats go to inspect, which sends zip and 7z to
 * walkers that sum the declared entry sizes, recurse into nested archives and finally check the
 * ratio, while rar is only size-capped. Every rejection from validateArchive is sent through
 * report, whose own failures are swallowed.
 */
package ru.calneria.app.media

import java.io.ByteArrayOutputStream
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

import ru.calneria.app.transport.TransportManager

/**
 * Архив-бомбы и запрещённые форматы.
 *
 *  Разрешены:   zip · 7z · rar
 *  Запрещены:   tar*, gz, tgz, bz2, tbz, xz, txz, lzma, cab, arj, ace, iso, dmg, lz, lz4, zst
 *
 * Проверки:
 *  - размер rar ≤ [RAR_RAW_CAP] (200 MB), содержимое rar не разбирается;
 *  - суммарный размер распакованных файлов ≤ [ABS_MAX_UNCOMPRESSED] (1 GB);
 *  - вложенный архив ≤ [INNER_INSPECT_CAP] (100 MB);
 *  - ratio (uncompressed/compressed) ≤ [BASE_RATIO] / глубина вложенности;
 *  - глубина вложенности ≤ [MAX_DEPTH] (5);
 *  - запрещённый формат (по имени) → REJECT.
 */
object ArchiveValidator {

    /**
     * The allowed ratio is BASE_RATIO divided by depth: 6.0 at the top level, 3.0 one level down
     * and 1.2 at depth 5.
     */
    private const val BASE_RATIO = 6.0
    private const val MAX_DEPTH = 5
    private const val RAR_RAW_CAP = 200L * 1024 * 1024
    private const val INNER_INSPECT_CAP = 100L * 1024 * 1024
    private const val ABS_MAX_UNCOMPRESSED = 1024L * 1024 * 1024

    private val ALLOWED = setOf("zip", "7z", "rar")
    private val DENIED = setOf("tar","gz","tgz","bz2","tbz","xz","txz","lzma","cab","arj","ace","iso","dmg","lz","lz4","zst")

    /**
     * Returns "tar" for tar names, including .tar.gz, .tar.bz2 and .tar.xz, so they hit DENIED.
     * Otherwise it returns the text after the last dot: "A.ZIP" gives "zip", and "readme" gives
     * "".
     */
    private fun extOf(name: String): String {
        val l = name.lowercase()
        // Двойные расширения .tar.gz и т.п.
        return when {
            l.endsWith(".tar.gz") || l.endsWith(".tar.bz2") || l.endsWith(".tar.xz") || l.endsWith(".tar") -> "tar"
            else -> l.substringAfterLast('.', "")
        }
    }

    private fun isArchiveName(name: String): Boolean {
        val ext = extOf(name)
        return ext in ALLOWED || ext in DENIED
    }

    /**
     * True for denied extensions as well as allowed ones.
     */
    fun isArchive(name: String): Boolean = isArchiveName(name)

    /**
     * @param bytes  исходный архив.
     * @param name   оригинальное имя файла (для определения формата).
     */
    suspend fun validateArchive(bytes: ByteArray, name: String): ValidationResult = withContext(Dispatchers.Default) {
        val ext = extOf(name)
        if (ext in DENIED) {
            report("forbidden_archive_format", "denied:$ext")
            return@withContext ValidationResult.Rejected("forbidden_archive_format")
        }
        // Names with no archive extension pass without their bytes being read.
        if (ext !in ALLOWED) {
            return@withContext ValidationResult.Ok
        }

        // Any parse exception, such as from corrupt bytes, becomes a rejection carrying the
        // exception message, so it is reported below like a bomb.
        val r = try {
            inspect(bytes, ext, depth = 1)
        } catch (e: Exception) {
            ValidationResult.Rejected("archive_unreadable:${e.message}")
        }

        if (r is ValidationResult.Rejected) {
            report("archive_bomb", r.reason)
        }
        r
    }

    private fun inspect(bytes: ByteArray, ext: String, depth: Int): ValidationResult {
        // The top archive has depth 1, so an archive nested five levels deep is the last one
        // inspected.
        if (depth > MAX_DEPTH) return ValidationResult.Rejected("max_depth_exceeded")

        val allowedRatio = BASE_RATIO / depth.toDouble()
        // The floor of 1 keeps an empty array from causing division by zero in the ratio checks.
        val originalSize = bytes.size.toLong().coerceAtLeast(1L)

        return when (ext) {
            "zip" -> inspectZip(bytes, originalSize, allowedRatio, depth)
            "rar" -> {
                // The rar contents are never opened, so nested archives and the ratio inside it go
                // unchecked.
                if (originalSize > RAR_RAW_CAP) ValidationResult.Rejected("rar_too_large")
                else ValidationResult.Ok
            }
            "7z" -> inspect7z(bytes, originalSize, allowedRatio, depth)
            else -> ValidationResult.Rejected("forbidden_archive_format")
        }
    }

    private fun inspectZip(bytes: ByteArray, archiveSize: Long, allowedRatio: Double, depth: Int): ValidationResult {
        ZipFile.builder()
            .setSeekableByteChannel(SeekableInMemoryByteChannel(bytes))
            .get()
            .use { zf ->
                var totalUncompressed = 0L
                val entries = zf.entries
                while (entries.hasMoreElements()) {
                    val e = entries.nextElement()
                    if (e.isDirectory) continue
                    // Sizes come from the entry metadata, and negative values count as 0.
                    val s = e.size.coerceAtLeast(0)
                    totalUncompressed += s
                    // The running total is checked after each entry, so rejection comes as soon as
                    // the sum passes 1 GiB.
                    if (totalUncompressed > ABS_MAX_UNCOMPRESSED) {
                        return ValidationResult.Rejected("abs_size_exceeded")
                    }
                    val innerExt = extOf(e.name)
                    if (innerExt in DENIED) {
                        return ValidationResult.Rejected("forbidden_nested:$innerExt")
                    }
                    if (innerExt in ALLOWED) {
                        // The declared size is tested first. readCapped then applies the same cap
                        // to the bytes actually read.
                        if (s > INNER_INSPECT_CAP) return ValidationResult.Rejected("nested_too_large")
                        val inner = zf.getInputStream(e).use { readCapped(it, INNER_INSPECT_CAP) }
                            ?: return ValidationResult.Rejected("nested_too_large")
                        // A nested rejection returns at once from inside use, so the outer ZipFile
                        // is still closed.
                        val r = inspect(inner, innerExt, depth + 1)
                        if (r is ValidationResult.Rejected) return r
                    }
                }
                // The ratio includes the declared sizes of nested archives but not their contents.
                // For example, 70 MB declared inside a 10 MB archive at depth 1 gives 7.0, which
                // is above 6.0 and is rejected.
                if (totalUncompressed.toDouble() / archiveSize > allowedRatio) {
                    return ValidationResult.Rejected("ratio_exceeded:$totalUncompressed/$archiveSize>$allowedRatio")
                }
            }
        return ValidationResult.Ok
    }

    private fun inspect7z(bytes: ByteArray, archiveSize: Long, allowedRatio: Double, depth: Int): ValidationResult {
        SevenZFile.builder()
            .setSeekableByteChannel(SeekableInMemoryByteChannel(bytes))
            .get()
            .use { sz ->
                var totalUncompressed = 0L
                var entry: SevenZArchiveEntry?
                while (true) {
                    // nextEntry returns null after the last entry. getInputStream is then called
                    // for the entry just reached.
                    entry = sz.nextEntry ?: break
                    val e = entry
                    if (e.isDirectory) continue
                    val s = e.size.coerceAtLeast(0)
                    totalUncompressed += s
                    if (totalUncompressed > ABS_MAX_UNCOMPRESSED) {
                        return ValidationResult.Rejected("abs_size_exceeded")
                    }
                    val innerExt = extOf(e.name)
                    if (innerExt in DENIED) return ValidationResult.Rejected("forbidden_nested:$innerExt")
                    if (innerExt in ALLOWED) {
                        if (s > INNER_INSPECT_CAP) return ValidationResult.Rejected("nested_too_large")
                        val inner = readCapped(sz.getInputStream(e), INNER_INSPECT_CAP)
                            ?: return ValidationResult.Rejected("nested_too_large")
                        val r = inspect(inner, innerExt, depth + 1)
                        if (r is ValidationResult.Rejected) return r
                    }
                }
                if (totalUncompressed.toDouble() / archiveSize > allowedRatio) {
                    return ValidationResult.Rejected("ratio_exceeded")
                }
            }
        return ValidationResult.Ok
    }

    /**
     * Reads the stream in 8 KiB chunks and returns null as soon as the running total exceeds cap.
     * Input of exactly cap bytes is accepted, and the stream is not closed here.
     */
    private fun readCapped(input: InputStream, cap: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > cap) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Sends kind with a JSON object holding reason. Any exception is dropped, so a failed report
     * never changes the validation result.
     */
    private suspend fun report(kind: String, reason: String) {
        try {
            TransportManager.api.reportViolation(
                kind,
                buildJsonObject { put("reason", reason) }
            )
        } catch (_: Exception) { /* ignore */ }
    }
}
