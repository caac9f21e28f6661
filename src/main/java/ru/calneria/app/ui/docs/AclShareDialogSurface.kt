/*
 * Renders the document's access dialog: a header with a close button, an org-wide visibility
 * switch, the access-entry list with an add form, then a share-link creation form and the list of
 * active links. Every change goes through DocsViewModel, and the lists are read from State
 * objects, so the dialog only shows new entries once the view model publishes them. A created
 * link's token is put on the clipboard through the callback handed to shareCreate.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AclShareDialogSurface(
    full: DocFull,
    onDismiss: () -> Unit,
    vm: DocsViewModel,
    acl: State<List<AclRow>>,
    clipboard: ClipboardManager,
    shares: State<List<ShareLinkRow>>,
) {
    Surface(shape = MaterialTheme.shapes.large) {
            // Scrolling keeps the lower sections reachable when the entry and link lists grow past
            // the screen height.
            Column(
                Modifier
                    .padding(16.dp)
                    .widthIn(min = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Настройка доступа",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // Closing is delegated entirely to the caller through onDismiss.
                    IconButton(onDismiss) { Icon(Icons.Default.Close, null) }
                }
                Spacer(Modifier.height(8.dp))

                // Org-wide public toggle (only for org-scope).
                if (full.orgId != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checked state comes from full.publicInOrg rather than local state,
                        // so the switch only flips once the caller passes a DocFull that reflects
                        // vm.setPublicInOrg.
                        Switch(
                            checked = full.publicInOrg,
                            onCheckedChange = { vm.setPublicInOrg(it) },
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Доступно всем сотрудникам моей оргии")
                    }
                    Spacer(Modifier.height(12.dp))
                }

                Text("Кто имеет доступ", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // Reading acl.value here subscribes this composable, so adding or removing an
                // entry recomposes the list.
                if (acl.value.isEmpty()) {
                    Text("Никому ещё не выдано", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Each row's lambdas capture its own row.id, so edits and removals target that
                    // entry only.
                    acl.value.forEach { row ->
                        AclRowEditor(row, onUpdate = { vm.aclUpdate(row.id, it) }, onRemove = { vm.aclRemove(row.id) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                // hasOrg uses the same orgId check as the public toggle above.
                AclAddForm(hasOrg = full.orgId != null, onAdd = vm::aclAdd)

                Spacer(Modifier.height(16.dp))
                HorizontalDivider()
                Spacer(Modifier.height(12.dp))

                Text("Поделиться ссылкой", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // This adapts the form's three values to shareCreate; the clipboard is written
                // only if the view model invokes the token callback.
                ShareCreateForm(onCreate = { kind, perm, pwd ->
                    vm.shareCreate(kind, perm, pwd) { token -> clipboard.setText(AnnotatedString(token)) }
                })
                Spacer(Modifier.height(8.dp))
                if (shares.value.isEmpty()) {
                    Text("Активных ссылок нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Copy reuses the token already stored on the row, while revoke goes through
                    // the view model by the row's id.
                    shares.value.forEach { s ->
                        ShareLinkRowItem(row = s, onCopy = {
                            clipboard.setText(AnnotatedString(s.token))
                        }, onRevoke = { vm.shareRevoke(s.id) })
                    }
                }
            }
        }
}
