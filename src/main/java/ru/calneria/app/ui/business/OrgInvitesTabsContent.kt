/*
 * Draws two tabs whose selection lives in the shared selectedTab state, with 0 for the first and 1
 * for the second. Clicking a tab writes its index.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OrgInvitesTabsContent(
    selectedTab: MutableState<Int>,
    incoming: MutableState<List<IncomingInvite>>,
) {
    // The first tab's label comes from the incoming list passed in.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { IncomingTitle(incoming)() },
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { OrgInvitesScreenLambda3() },
    )
}
