/*
 * Sends an invitation for the selected user to an organisation through the transport API, then
 * resets the invite form and reloads the staff list. The form fields live in Compose MutableState
 * objects shared with the dialog's buttons and text, and the top-level get and set helpers read
 * and write them. send is a suspend function, started from SendInviteButton's coroutine. On
 * success it shows a toast, closes the dialog, clears the selection, search and text fields, and
 * calls loadStaff. Any exception shows an error toast instead and leaves the form as filled.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.calneria.app.transport.TransportManager

internal class InviteSender(
    private val orgId: String,
    private val context: Context,
    private val selectedUserId: MutableState<String>,
    private val invitePosition: MutableState<String>,
    private val inviteDepartment: MutableState<String>,
    private val inviteEmploymentType: MutableState<String>,
    private val showInviteDialog: MutableState<Boolean>,
    private val selectedUserName: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val members: MutableState<List<StaffMember>>,
) {
    internal suspend fun send() {
        try {
            // Position and department are trimmed before sending, while the user id and employment
            // type go out unchanged.
            TransportManager.api.sendInvite(
                orgId = orgId,
                userId = getSelectedUserId(selectedUserId),
                position = getInvitePosition(invitePosition).trim(),
                department = getInviteDepartment(inviteDepartment).trim(),
                employmentType = getInviteEmploymentType(inviteEmploymentType),
            )
            Toast.makeText(context, "Приглашение отправлено", Toast.LENGTH_SHORT).show()
            setShowInviteDialog(showInviteDialog, false)
            setSelectedUserId(selectedUserId, "")
            setSelectedUserName(selectedUserName, "")
            setSearchQuery(searchQuery, "")
            // Employment type is not reset here, so the next invite starts with the last chosen
            // type.
            setInvitePosition(invitePosition, "")
            setInviteDepartment(inviteDepartment, "")
            // loadStaff gets the same scope, loading flag and members state, so the reload writes
            // into the list this sender was given.
            loadStaff(scope, orgId, isLoading, members)
        } catch (e: Exception) {
            // When e.message is null, the string template inserts the text null after the prefix.
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Thin accessors over MutableState.value; a setter's write causes composables that read the state
 * to recompose.
 */
internal fun getSelectedUserId(state: MutableState<String>) = state.value
internal fun getSelectedUserName(state: MutableState<String>) = state.value
internal fun getInvitePosition(state: MutableState<String>) = state.value
internal fun getInviteDepartment(state: MutableState<String>) = state.value
internal fun getInviteEmploymentType(state: MutableState<String>) = state.value
internal fun setShowInviteDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSelectedUserId(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectedUserName(state: MutableState<String>, value: String) { state.value = value }
internal fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
internal fun setInvitePosition(state: MutableState<String>, value: String) { state.value = value }
internal fun setInviteDepartment(state: MutableState<String>, value: String) { state.value = value }
