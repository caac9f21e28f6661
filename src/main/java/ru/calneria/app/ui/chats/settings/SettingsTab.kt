package ru.calneria.app.ui.chats.settings

/**
 * Identificador вкладки настроек.
 *
 * - [ThisChat]   — настройки текущего чата (по умолчанию).
 * - [Paired]     — settings вкладка для другого чата (pairedChatId).
 * - [Bundle]     — настройки BUNDLE-пары.
 */
sealed class SettingsTab {
    data object ThisChat : SettingsTab()
    data class Paired(val pairedChatId: String) : SettingsTab()
    data object Bundle : SettingsTab()

    /** Key-string, из которого [fromString] восстанавливает вкладку. */
    val key: String get() = when (this) {
        is ThisChat -> "this_chat"
        is Paired -> "paired:$pairedChatId"
        is Bundle -> "bundle"
    }

    companion object {
        /**
         * Never throws: null or blank gives ThisChat, and fromString(tab.key) equals tab for every
         * tab.
         */
        fun fromString(s: String?): SettingsTab = when {
            s.isNullOrBlank() -> ThisChat
            s == "this_chat" -> ThisChat
            s == "bundle" -> Bundle
            // "paired:" alone yields Paired with an empty id, since only the whole string is
            // checked for blank.
            s.startsWith("paired:") -> Paired(s.removePrefix("paired:"))
            else -> Paired(s)  // fallback: строка без prefix — это id чата
        }
    }
}
