/*
 * Holds one comment's fields as an immutable value with field-based equality.
 */
package ru.calneria.app.ui.docs

/**
 * parentId and all three anchor fields are nullable, so either may be absent.
 */
data class DocComment(
    val id: String,
    val parentId: String?,
    val authorId: String,
    val body: String,
    val anchorStart: Int?,
    val anchorEnd: Int?,
    val anchorQuote: String?,
    val isResolved: Boolean,
    val createdAt: String,
    val repliesCount: Long
)
