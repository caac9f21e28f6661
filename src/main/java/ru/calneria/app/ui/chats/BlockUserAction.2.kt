package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

internal class BlockUserAction(
    private val blockUserTarget: MutableState<Pair<String, String>?>,
) : (String, String) -> Unit {
    override fun invoke(uid: String, uname: String) {
        // This only records the target; no block request is made here.
        blockUserTarget.value = uid to uname
    }
}
