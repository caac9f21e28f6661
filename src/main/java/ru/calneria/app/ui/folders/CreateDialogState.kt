/*
 * Value pairing a category string with a parent FavoriteFolder that may be null.
 */
package ru.calneria.app.ui.folders

import ru.calneria.app.data.repository.FavoriteFolder

data class CreateDialogState(val category: String, val parent: FavoriteFolder?)
