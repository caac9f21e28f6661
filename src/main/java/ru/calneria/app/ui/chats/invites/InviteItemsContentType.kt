/*
 * Maps a list index to the content type of the invite link there.
 */
package ru.calneria.app.ui.chats.invites

import ru.calneria.app.data.api.InviteLinkDto

private class InviteItemsContentType(
  private val contentType: (InviteLinkDto) -> Any?,
  private val items: List<InviteLinkDto>,
) : (Int) -> Any? {
  /**
   * An index outside items throws.
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
