/*
 * Swaps the pinned topic at idx with the previous one and reports the new id order. Example:
 * [a,b,c] with idx 2 gives [a,c,b]. Idx 0 changes nothing.
 */
package ru.calneria.app.ui.chats.topics

internal class ActiveTabMovePinnedUp(
    private val idx: Int,
    private val pinned: List<ru.calneria.app.data.api.TopicModel>,
    private val onReorderPinned: (List<String>) -> Unit
) : Function0<Unit> {
  override fun invoke() {
    if (idx <= 0) return
    val list = pinned.toMutableList()
    val tmp = list[idx - 1]
    list[idx - 1] = list[idx]
    list[idx] = tmp
    onReorderPinned(list.map { it.topicId })
  }
}
