/*
 * Swaps the pinned topic at idx with the next one and reports the new id order. Example: [a,b,c]
 * with idx 0 gives [b,a,c]. The last index changes nothing.
 */
package ru.calneria.app.ui.chats.topics

internal class ActiveTabMovePinnedDown(
    private val idx: Int,
    private val pinned: List<ru.calneria.app.data.api.TopicModel>,
    private val onReorderPinned: (List<String>) -> Unit
) : Function0<Unit> {
  override fun invoke() {
    if (idx >= pinned.size - 1) return
    val list = pinned.toMutableList()
    val tmp = list[idx + 1]
    list[idx + 1] = list[idx]
    list[idx] = tmp
    onReorderPinned(list.map { it.topicId })
  }
}
