/*
 * Renders one lazy-list entry as a full-width card with rounded corners, looking up the entry by
 * index and handing it, with the shared scope, orgId, loading flag and applications list state, to
 * ApplicationCardContent for the card body.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class ApplicationItemContent(
    private val items: List<ApplicationItem>,
    private val scope: CoroutineScope,
    private val orgId: String,
    private val isLoading: MutableState<Boolean>,
    private val applications: MutableState<List<ApplicationItem>>
) {

    @Composable
    operator fun invoke(p0: LazyItemScope, index: Int) {
        // index must lie within items, or list indexing throws IndexOutOfBoundsException.
        val item = items[index]

        val shape = RoundedCornerShape(12.dp)
        // The MutableState objects are passed on as they are, so the card body shares them with
        // this class's caller.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            content = ApplicationCardContent(item,
                scope,
                orgId,
                isLoading,
                applications)
        )
    }
}
