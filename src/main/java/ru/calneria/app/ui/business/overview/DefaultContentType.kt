package ru.calneria.app.ui.business.overview

// Default content type for list items: every item gets null.
internal val DefaultContentType: (Any?) -> Any? = { null }
