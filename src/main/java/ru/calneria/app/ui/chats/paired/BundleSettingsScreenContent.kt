/*
 * Renders the paired bundle settings body as a callable composable that takes the outer padding.
 * Loading, the paired list, roles, preset selection and error arrive as state holders read during
 * composition, so a change to any of them recomposes the body. Freeze and delete actions put the
 * chosen item into the confirmation holders, while unfreeze works through the view model, scope
 * and snackbar host. Fixed sections and the roles section follow the rows.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.ChatRoleInfo
import ru.calneria.app.data.api.PairedDto

/**
 * Контент экрана [BundleSettingsScreen]: индикатор загрузки либо список сопряжённых чатов
 * с секциями настроек, ниже — текст ошибки, если она есть.
 */
internal class BundleSettingsScreenContent(
    private val loadingDelegate: State<Boolean>,
    private val pairedDelegate: State<List<PairedDto>>,
    private val activeCount: Int,
    private val onOpenPairedVisibility: (chatId: String) -> Unit,
    private val confirmFreezeDelegate: MutableState<PairedDto?>,
    private val vm: PairedBundleViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
    private val confirmDeleteDelegate: MutableState<PairedDto?>,
    private val rolesDelegate: State<List<ChatRoleInfo>>,
    private val presetSelectedDelegate: State<Set<String>>,
    private val errorDelegate: State<String?>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        // The padding is applied after fillMaxSize, so the content is inset within the full
        // available area.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The spinner replaces the list only while loading with nothing to show yet. With
            // loading true and 3 items already present, the 3 rows stay visible. With loading
            // false and 0 items, the empty placeholder appears instead.
            if (loadingDelegate.value && pairedDelegate.value.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // weight(1f, fill = false) lets the list use at most the space left in the column
                // without stretching to fill it. This keeps the error text below it on screen even
                // when the list is long.
                LazyColumn(modifier = Modifier.weight(1f, fill = false), contentPadding = PaddingValues(vertical = 4.dp)) {
                    item { with(PairedChatsHeaderItem(activeCount)) { invoke() } }
                    if (pairedDelegate.value.isEmpty()) item { PairedEmptyItem() } else {
                        val list = pairedDelegate.value
                        // Rows are keyed by pairedChatId, so each id must be unique in the list,
                        // because Compose rejects a repeated key. Stable keys also keep each row's
                        // remembered actions tied to its chat when rows move.
                        items(list.size, key = { list[it].pairedChatId }) { idx ->
                            val dto = list[idx]
                            // Стабильные колбэки per dto (remember по ключу строки): без пересопределения на каждом перекомпоне.
                            val onVisibility = remember(onOpenPairedVisibility, dto) {
                                OpenVisibilityAction(onOpenPairedVisibility, dto) }
                            val onFreeze = remember(dto) { FreezeAction(dto, confirmFreezeDelegate) }
                            // The unfreeze action is built on every recomposition of the row
                            // instead of being remembered. It captures the current view model,
                            // scope and snackbar host.
                            val onConfirm = UnfreezeAction(vm, dto, scope, snackbarHost)
                            val onDelete = remember(dto) { DeleteAction(dto, confirmDeleteDelegate) }
                            PairedRow(dto, onVisibility, onFreeze, onConfirm, onDelete)
                            HorizontalDivider()
                        }
                    }
                    // These sections and the roles section are added whether the paired list is
                    // empty or not.
                    item { section6() }
                    item { section7() }
                    item { section8() }
                    // Роли и пресеты.
                    item { with(RolesSectionContent(rolesDelegate, presetSelectedDelegate,
                        vm, scope, snackbarHost)) { invoke() } }
                    item { section9() }
                }
            }
            // Текст ошибки, если она есть.
            errorDelegate.value?.let { err ->
                Text(err,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Appears in place of rows only when the paired list is empty and loading has finished.
 */
@Composable
private fun PairedEmptyItem() {
    Text(
        "Парных чатов пока нет.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Разделы под списком: отступ, разделитель, заголовок заготовки ролей; в конце — место под кнопку.
@Composable
private fun section6() = Spacer(Modifier.height(12.dp))

@Composable
private fun section7() = HorizontalDivider()

@Composable
private fun section8() = SectionHeader("Заготовка ролей для приватных парных чатов")

/**
 * As the last item, it adds 96 dp of scrollable space after the roles content.
 */
@Composable
private fun section9() = Spacer(Modifier.height(96.dp))
