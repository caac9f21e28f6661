/*
 * Holds one snapshot of a chunked upload's byte progress, transfer rate and estimated time left.
 */
package ru.calneria.app.ui.chats

data class ChunkedUploadProgress(
    val uploadId: String,
    val fileName: String,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val rateBytesPerSec: Long,
    val etaSeconds: Long,
    val finished: Boolean = false,
    val error: String? = null
)
