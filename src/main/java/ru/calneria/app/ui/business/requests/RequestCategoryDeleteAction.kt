/*
 * Returns a handler that, when invoked, calls vm.categoryDelete with category.id.
 */
package ru.calneria.app.ui.business.requests

internal fun requestCategoryDeleteAction(vm: RequestsViewModel, category: RequestCategory): () -> Unit {
    return { vm.categoryDelete(category.id) }
}
