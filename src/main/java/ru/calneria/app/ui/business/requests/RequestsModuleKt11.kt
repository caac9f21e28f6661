package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RequestsModuleKt11 : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, i: Int) {
        // This three-argument slot tests 0x51 against 16 instead of the 0xb against 2 used by the
        // two-argument slots. Both guard the same skip.
        if ((i and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // This is a fixed notice with no request data, so it reads the same wherever it
            // appears. The 8.dp padding separates it from the edge of its container.
            Text(
                text = "Исполнитель сообщил о выполнении. Ждёт подтверждения уполномоченного.",
                modifier = Modifier.padding(8.dp)
            )
        }
    }
}
