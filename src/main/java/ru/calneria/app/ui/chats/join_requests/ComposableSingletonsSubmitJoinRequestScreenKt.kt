/*
 * Keeps two shared composable lambdas that are created once and reused, since neither captures
 * state: a back-arrow icon whose auto-mirrored vector flips in right-to-left layouts, and a fixed
 * text label.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSubmitJoinRequestScreenKt {
    internal val lambda_1: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    /**
     * No style or color is set here, so the enclosing slot's defaults apply.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Text(
            text = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0443 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e)"
        )
    }
}
