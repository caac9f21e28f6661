/*
 * Renders the invite confirmation button. A click with a blank selected user id only shows a
 * toast. Otherwise it launches InviteSender.send on the given coroutine scope and passes along
 * every shared form state, so the sender can clear them and reload staff afterwards.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendInviteButton(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedUserId: MutableState<String>,
    private val orgId: String,
    private val invitePosition: MutableState<String>,
    private val inviteDepartment: MutableState<String>,
    private val inviteEmploymentType: MutableState<String>,
    private val showInviteDialog: MutableState<Boolean>,
    private val selectedUserName: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val members: MutableState<List<StaffMember>>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            if (getSelectedUserId(selectedUserId).isBlank()) {
                Toast.makeText(context, "Выберите пользователя", Toast.LENGTH_SHORT).show()
            } else {
                // Each click builds a new InviteSender, which reads the states' current values
                // when send runs.
                scope.launch { InviteSender(orgId, context, selectedUserId, invitePosition, inviteDepartment, inviteEmploymentType, showInviteDialog, selectedUserName, searchQuery, scope, isLoading, members).send() }
            }
        }) { Text("Пригласить") }
    }
}
