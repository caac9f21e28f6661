/*
 * Builds a click handler that calls onProfileClick only when the entry has a non-blank account id.
 */
package ru.calneria.app.ui.business

internal fun memberClick(
    entry: DirectoryItem,
    onProfileClick: (String, String) -> Unit,
): () -> Unit =
    {
        entry.accountId?.takeIf { it.isNotBlank() }?.let { id ->
            onProfileClick(id, entry.fullName)
        }
    }
