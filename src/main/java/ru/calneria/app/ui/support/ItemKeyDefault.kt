package ru.calneria.app.ui.support

// Default per-item content type: none for every item
val ItemKeyDefault: (Any?) -> Any? = { null }
