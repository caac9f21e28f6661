package ru.calneria.app.ui.chats.invites

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.InviteLinkDto

// Row content for each invite link in the lazy list, followed by a divider.
internal fun inviteItemContent(
  items: List<InviteLinkDto>,
  context: Context,
  scope: CoroutineScope,
  snackbarHost: SnackbarHostState,
  showUsesState: MutableState<InviteLinkDto?>,
  showRevokeState: MutableState<InviteLinkDto?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val dto = items[index]
    InviteRow(
        link = dto,
        onCopy = {
          copyToClipboard(context, buildInviteUrl(dto))
          scope.launch { snackbarHost.showSnackbar("Скопировано") }
        },
        onUses = remember(dto) { { showUsesState.value = dto } },
        onRevoke = remember(dto) { { showRevokeState.value = dto } },
    )
    HorizontalDivider()
}
