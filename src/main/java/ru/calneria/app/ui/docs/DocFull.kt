/*
 * Immutable document record with body, nullable organisation, organisation visibility flag and
 * viewer permission string.
 */
package ru.calneria.app.ui.docs

data class DocFull(
    val id: String,
    val orgId: String?,
    val ownerId: String,
    val title: String,
    val body: String,
    val charCount: Int,
    val updatedAt: String,
    val publicInOrg: Boolean,
    val myPerm: String,
)
