/*
 * Bridges the chat screen's state holders to MembersManagementCard as one lazy-list item. Each
 * composition reads the current members, owner, roles, mutes and bans from the holders and passes
 * plain values down, so a change to any of them recomposes the card. Actions from the card do no
 * work here: they only write a chosen target or the sheet flag into shared states, which other
 * code observes to open the matching dialog or sheet.
 */
package ru.calneria.app.ui.chats

import android.util.Log
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.ChatMember
import ru.calneria.app.data.api.ChatRoleInfo

class MembersManagementItem(
    private val selfId: String,
    private val membersState: MutableState<List<ChatMember>>,
    private val pcnOwnerIdState: MutableState<String?>,
    private val rolesState: MutableState<List<ChatRoleInfo>>,
    private val userRolesState: MutableState<Map<String, List<String>>>,
    private val mutedUsersState: MutableState<Map<String, String>>,
    private val bannedUsersState: MutableState<Set<String>>,
    private val showAddMemberSheetState: MutableState<Boolean>,
    private val removeMemberTargetState: MutableState<Pair<String, String>?>,
    private val memberRolesTargetState: MutableState<Pair<String, String>?>,
    private val modActionTargetState: MutableState<Pair<String, String>?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Диагностический лог: видно, что item реально компонуется и какое
        // значение мы передаём в компонент.
        Log.d(
            "MGMT-1I1",
            "rendering MembersManagementCard: members.size=${membersState.value.size}",
        )

        val members = membersState.value
        val myMemberId = selfId
        val ownerPcnMemberId = pcnOwnerIdState.value
        val roles = rolesState.value
        val userRoles = userRolesState.value
        // The card gets only the ids, so the muted-users map is reduced to its key set and its
        // values are dropped.
        val mutedSet = mutedUsersState.value.keys
        val bannedSet = bannedUsersState.value

        // remember without keys builds each callback once for this item's composition; this stays
        // correct because the lambdas capture the state holders, not values read from them.
        val onAddClick = remember {
            {
                Log.d("MGMT-1I1", "onAddClick: opening AddMemberBottomSheet")
                showAddMemberSheetState.value = true
            }
        }
        // Each target is stored as a pair of user id and display name, e.g. ("u42", "Member") for
        // the removal dialog.
        val onRemoveMember = remember {
            { uid: String, name: String -> removeMemberTargetState.value = uid to name }
        }
        val onMemberRoles = remember {
            { uid: String, name: String -> memberRolesTargetState.value = uid to name }
        }
        val onModAction = remember {
            { uid: String, name: String -> modActionTargetState.value = uid to name }
        }

        MembersManagementCard(
            members = members,
            myMemberId = myMemberId,
            ownerPcnMemberId = ownerPcnMemberId,
            roles = roles,
            userRoles = userRoles,
            mutedUsers = mutedSet,
            bannedUsers = bannedSet,
            onAddClick = onAddClick,
            onRemoveMember = onRemoveMember,
            onMemberRoles = onMemberRoles,
            onModAction = onModAction,
        )
        // Leaves a 16 dp gap before the next list item.
        Spacer(Modifier.height(16.dp))
    }
}
