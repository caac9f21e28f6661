/*
 * Builds the lazy-list item lambda for one top-level comment, handing CommentCard the comment at
 * the given index plus its state and callbacks. Cards stop being interactive while searching.
 * Top-level actions pass a null parent id, while reply actions pass the reply id with this
 * comment's id as parent.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Draws one top-level comment of the list together with its thread actions.
fun CommentItemContent(
    items: List<DocComment>,
    searching: State<Boolean>,
    expandedThreadFor: MutableState<String?>,
    replies: State<Map<String, List<DocComment>>>,
    vm: DocsCommentsViewModel,
    replyingTo: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val c = items[index]
    CommentCard(
        c,
        !searching.value,
        expandedThreadFor.value == c.id,
        replies.value[c.id] ?: emptyList(),
        {
            // One shared id means only one thread is open at a time: tapping the open thread
            // closes it, and tapping another replaces it.
            if (expandedThreadFor.value == c.id) {
                expandedThreadFor.value = null
            } else {
                expandedThreadFor.value = c.id
                // Replies are requested on every open; until the map holds this id, the card gets
                // an empty list.
                vm.loadReplies(c.id)
            }
        },
        remember(c) { { replyingTo.value = c.id } },
        { vm.resolve(c.id, null) },
        { vm.reopen(c.id, null) },
        { vm.delete(c.id, null) },
        { rid -> vm.resolve(rid, c.id) },
        { rid -> vm.reopen(rid, c.id) },
        { rid -> vm.delete(rid, c.id) },
    )
}
