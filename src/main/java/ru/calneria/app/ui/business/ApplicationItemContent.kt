package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope

internal class ApplicationItemContent(
    private val items: List<ApplicationItem>,
    private val scope: CoroutineScope,
    private val orgId: String,
    private val isLoading: MutableState<Boolean>,
    private val applications: MutableState<List<ApplicationItem>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(p0: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Change flags for the item scope and index, used to skip unchanged items.
        var dirty = changed
        // Bits 1–3 hold the item scope's state; a zero there means the caller left it unknown, so
        // it is compared here.
        if (changed and 0b1110 == 0) {
            dirty = changed or if (composer.changed(p0)) {
                0b0100
            } else {
                0b0010
            }
        }

        if (changed and 0b1110000 == 0) {
            // The same codes as for the item scope, shifted three bits left: 32 (0b100000) means
            // changed, 16 (0b010000) means unchanged.
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }

        // Skips only when every slot the mask covers reads 0b010 ("unchanged") and the composer
        // allows skipping: 146 is 0b0010010010.
        if (dirty and 0b1011011011 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }

            // The index must be within items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            // Must stay paired with endReplaceableGroup on every path, or the composer's group
            // stack goes out of balance.
            composer.startReplaceableGroup(1874513206)

            val shape = RoundedCornerShape(12.dp)
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
                content = ApplicationCardContent(item,
                    scope,
                    orgId,
                    isLoading,
                    applications)
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
