/*
 * Renders one contact group row in a lazy list: a small colored dot, the group's name and member
 * count, then edit and delete buttons. The buttons do not act directly. Each writes the row's
 * group into its MutableState, editing or deleting, and the caller observing those states decides
 * what happens next.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.calneria.app.data.api.ContactGroupItem

@Composable
internal inline fun LazyItemScope.ContactGroupsScreenItem(index: Int, items: List<ContactGroupItem>, editing: MutableState<ContactGroupItem?>, deleting: MutableState<ContactGroupItem?>) {
                    // Looks up the group by position, so index must lie within items or the list
                    // access throws.
                    val g = items[index]
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The dot's color comes from g.color passed through parseHex; clipping the
                        // 14dp box to a circle before drawing the background keeps the fill round.
                        Box(
                            Modifier.size(14.dp).clip(CircleShape)
                                .background(parseHex(g.color))
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column all the width left after the dot,
                        // spacer and two buttons, which pushes the buttons to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(g.name, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${g.memberCount} чел.", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        IconButton(onClick = { editing.value = g }) { Icon(Icons.Filled.Edit, contentDescription = null) }
                        IconButton(onClick = { deleting.value = g }) {
                            Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
