package ru.calneria.app.ui.chats

// Lambda class for no contentType
object ChatsNoKey : (ChatSearchHit) -> Any? {
    /**
     * Always null, so every chat row has the same unspecified content type.
     */
    override fun invoke(item: ChatSearchHit): Any? = null
}
