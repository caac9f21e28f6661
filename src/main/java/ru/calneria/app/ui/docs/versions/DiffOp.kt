package ru.calneria.app.ui.docs.versions

/**
 * Один атом diff'а: `op` ∈ {"eq", "add", "del"}.
 * В line mode значение — строка (или склеенные строки); в char mode — символы.
 */
data class DiffOp(val op: String, val value: String)
