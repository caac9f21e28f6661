/*
 * Maps line-awesome icon names onto the nearest Material icons: Copy to ContentCopy, Trash to
 * Delete, Times to Close. Each is a getter, so every read returns the Material vector rather than
 * a stored copy.
 */
package ru.calneria.app.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.graphics.vector.ImageVector

/** Иконки набора line-awesome, которых нет в дереве: ближайшие иконки Material. */
val lineAwesome_Copy: ImageVector get() = Icons.Default.ContentCopy
val lineAwesome_Trash: ImageVector get() = Icons.Default.Delete
val lineAwesome_Times: ImageVector get() = Icons.Default.Close
