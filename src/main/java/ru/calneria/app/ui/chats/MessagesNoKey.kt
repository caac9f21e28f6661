package ru.calneria.app.ui.chats

// Lambda class for no contentType (messages)
object MessagesNoKey : (MessageSearchHit) -> Any? {
    /**
     * Always null, so every message row has the same unspecified content type.
     */
    override fun invoke(item: MessageSearchHit): Any? = null
}
