package ru.calneria.app.ui.chats.invites

// Default per-item selector: always yields no value.
private object InviteItemsDefaultKey : (Any?) -> Nothing? {
  /**
   * Ignores its argument; null means no per-item value is supplied.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
