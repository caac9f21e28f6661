package ru.calneria.app.ui.business.overview

import kotlinx.serialization.json.JsonObject

// Maps a list index to the content type of the item at that index.
internal fun ItemContentTypeAt(
    items: List<JsonObject>,
    contentType: (JsonObject) -> Any?
): (Int) -> Any? = { index -> contentType(items[index]) }
