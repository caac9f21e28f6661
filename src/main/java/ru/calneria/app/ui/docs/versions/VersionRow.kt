/*
 * Carries one document version as immutable data; the conflict branch, conflict group and label
 * may be null, while the note may not.
 */
package ru.calneria.app.ui.docs.versions

data class VersionRow(
    val id: String,
    val versionNo: Int,
    val authorId: String,
    val title: String,
    val charCount: Int,
    val isSequential: Boolean,
    val isFinalized: Boolean,
    val conflictBranch: String?,
    val conflictGroupId: String?,
    val label: String?,
    val note: String,
    val createdAt: String,
)
