/*
 * Draws one organization card per list index, where tapping a card toggles a shared state that
 * holds the single expanded organization's id. The expanded card lists SECTIONS as tappable rows
 * that pass the organization, the section and its name to onOrgSection.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Item content для LazyList организаций: карточка, раскрываемая по нажатию.
 */
internal class BusinessScreenOrgItemContent(
    private val items: List<OrgItem>,
    private val expandedOrgState: MutableState<String?>,
    private val onOrgSection: (OrgItem, SectionItem, kotlin.String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only one card is open at a time, since the shared state stores a single id; items with
        // the same id would open together.
        val isExpanded = expandedOrgState.value == item.id

        val orgCardModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
        // Keyed on isExpanded and item, so the lambda is rebuilt when the toggle direction or the
        // item changes.
        val onExpandedChangeOrg = remember(isExpanded, item) {
            {
                // Tapping the open card sets null and closes it; tapping another card stores its
                // id, which closes the one open before.
                expandedOrgState.value = if (isExpanded) null else item.id
            }
        }
        Card(
            modifier = orgCardModifier.clickable(onClick = onExpandedChangeOrg),
            shape = RoundedCornerShape(12.dp),
        ) { OrgCardContent(isExpanded, item, onOrgSection) }
    }
}

/** Содержимое карточки: название и форма, в раскрытом виде — разделы организации. */
@Composable
private fun OrgCardContent(
    isExpanded: Boolean,
    item: OrgItem,
    onOrgSection: (OrgItem, SectionItem, String) -> Unit,
) {
    Column(Modifier.padding(12.dp)) {
        Text(item.name, fontWeight = FontWeight.Bold)
        // The form line is skipped when form is null.
        item.form?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Section rows are composed only while the card is expanded; each row passes item.name as
        // the third argument.
        if (isExpanded) SECTIONS.forEach { section ->
            Row(Modifier.fillMaxWidth().clickable { onOrgSection(item, section, item.name) }.padding(vertical = 8.dp)) {
                Text("${section.emoji} ${section.label}")
            }
        }
    }
}
