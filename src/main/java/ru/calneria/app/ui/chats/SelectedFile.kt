/*
 * Immutable picked file: raw bytes, name, MIME type, image flag and optional Uri.
 */
package ru.calneria.app.ui.chats

import android.net.Uri

internal data class SelectedFile(
    val bytes: ByteArray,
    val name: String,
    val mimeType: String,
    val isImage: Boolean,
    val uri: Uri? = null,
)
