/*
 * Returns a handler that, when invoked, calls vm.categoryArchive with category.id.
 */
package ru.calneria.app.ui.business.requests

internal fun requestCategoryArchiveAction(
    vm: RequestsViewModel,
    category: RequestCategory
): () -> Unit {
    return { vm.categoryArchive(category.id) }
}
