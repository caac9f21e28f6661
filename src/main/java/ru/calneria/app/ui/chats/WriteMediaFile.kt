/*
 * Writes a byte array to a file, replacing any existing contents.
 */
package ru.calneria.app.ui.chats

import java.io.File

fun writeMediaFile(file: File, bytes: ByteArray) = file.writeBytes(bytes)
