/*
 * A no-argument action whose invoke does nothing when called.
 */
package ru.calneria.app.ui.chats.topics

internal object ActiveTabEmptyAction5 : Function0<Unit> {
  override fun invoke() {
  }
}
