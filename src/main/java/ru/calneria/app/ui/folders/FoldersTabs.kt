/*
 * Emits two tabs bound to one shared index: 0 selects folders and 1 selects bookmarks. Tapping a
 * tab writes its index into that state.
 */
package ru.calneria.app.ui.folders

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.calneria.app.R

@Composable
fun FoldersTabs(selectedTab: MutableState<Int>) {
    // Any index other than 0 or 1 leaves both tabs unselected.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { Text(stringResource(R.string.folders)) }
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { Text(stringResource(R.string.bookmarks)) }
    )
}
