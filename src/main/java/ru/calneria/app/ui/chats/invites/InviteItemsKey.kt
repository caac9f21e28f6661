/*
 * Resolves a list index to the key of the invite link at that position.
 */
package ru.calneria.app.ui.chats.invites

import ru.calneria.app.data.api.InviteLinkDto

private class InviteItemsKey(
  private val key: (InviteLinkDto) -> Any?,
  private val items: List<InviteLinkDto>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = key(items[p1])
}
