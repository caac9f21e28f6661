/*
 * Captures the eleven values a members-management card needs and, when invoked from composable
 * code, emits MembersManagementCard with them and nothing else.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.ChatMember
import ru.calneria.app.data.api.ChatRoleInfo

/**
 * Holds every argument of MembersManagementCard and forwards them unchanged, so the card can be
 * composed again with the same values.
 */
internal class ChatInfoScreenLambda14(
    private val members: List<ChatMember>,
    private val myMemberId: String,
    private val ownerPcnMemberId: String?,
    private val roles: List<ChatRoleInfo>,
    private val userRoles: Map<String, List<String>>,
    private val mutedUsers: Set<String>,
    private val bannedUsers: Set<String>,
    private val onAddClick: () -> Unit,
    private val onRemoveMember: (String, String) -> Unit,
    private val onMemberRoles: (String, String) -> Unit,
    private val onModAction: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Arguments are positional, so their order must follow MembersManagementCard's parameters.
        // Swapping the (String, String) -> Unit callbacks would still compile but send actions to
        // the wrong handler.
        MembersManagementCard(
            members, myMemberId, ownerPcnMemberId, roles, userRoles, mutedUsers, bannedUsers, onAddClick,
            onRemoveMember, onMemberRoles, onModAction
        )
    }
}
