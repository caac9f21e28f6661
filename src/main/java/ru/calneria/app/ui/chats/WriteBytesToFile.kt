/*
 * Writes a byte array to a file on the IO dispatcher, replacing any existing content.
 */
package ru.calneria.app.ui.chats

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun writeBytesToFile(file: File, bytes: ByteArray) { withContext(Dispatchers.IO) { file.writeBytes(bytes) } }
