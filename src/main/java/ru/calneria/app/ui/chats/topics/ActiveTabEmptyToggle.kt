/*
 * A Boolean callback that ignores the value it receives and does nothing.
 */
package ru.calneria.app.ui.chats.topics

internal object ActiveTabEmptyToggle : Function1<Boolean, Unit> {
  override fun invoke(enabled: Boolean) {
  }
}
