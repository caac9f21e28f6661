package ru.calneria.app.ui.business.overview

import kotlinx.serialization.json.JsonObject

// Maps a list index to the key of the item at that index.
internal fun ItemKeyAt(
    items: List<JsonObject>,
    key: (JsonObject) -> Any
): (Int) -> Any = { index -> key(items[index]) }
