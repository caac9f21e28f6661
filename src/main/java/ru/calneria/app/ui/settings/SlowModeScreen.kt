/*
 * Draws a settings screen from two lifecycle-aware flows in FallbackMode: the channel-check state
 * and whether the backup channel is on. Each button only calls a FallbackMode method, and the
 * screen keeps no delivery state of its own. Any change comes back through those flows and
 * triggers recomposition. The backup indicator and its disconnect button sit above the check
 * section and depend only on onBackup. The check state then selects one of four branches: a start
 * button, a spinner, the result with actions, or a cooldown notice with a local per-second
 * countdown.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.calneria.app.R
import ru.calneria.app.transport.FallbackMode

/**
 * Экран «Доставка сообщений»: резервный канал связи и проверка каналов.
 *
 * @param onBack кнопка «назад».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SlowModeScreen(onBack: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and it
    // recomposes the screen on each new value.
    val check by FallbackMode.checkState.collectAsStateWithLifecycle()
    // This one value drives both the top disconnect block and the hiding of the connect button in
    // the Available branch, so the two always agree within a frame.
    val onBackup by FallbackMode.onBackup.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Доставка сообщений") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(R.drawable.nav_back),
                            contentDescription = stringResource(R.string.a11y_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Предупреждающий баннер.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Подключение ограничено")
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Связь работает медленно — возможны задержки. " +
                            "Сообщение от контакта всё равно надёжно подтверждено. " +
                            "Ниже можно проверить доступные каналы сообщений.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // Резервный канал уже подключён: даём его отключить.
            if (onBackup) {
                // This block is shown only while onBackup is true. After disconnectBackup, it
                // disappears once the flow emits false, and the connect button can reappear if the
                // check state is still Available.
                Text(
                    "Подключён резервный канал связи",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { FallbackMode.disconnectBackup() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отключить резервный канал") }
                Spacer(Modifier.height(20.dp))
            }

            // Binding check to the local s lets each branch smart-cast it and read s.channels or
            // s.untilMs. The delegated check property itself cannot be smart-cast. Since when is
            // used as a statement here, any state not listed renders nothing.
            when (val s = check) {
                is FallbackMode.CheckState.Idle -> {
                    // From Idle, checkChannels is the only action. The screen reflects whatever
                    // state checkState emits next.
                    Button(
                        onClick = { FallbackMode.checkChannels() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Проверить каналы") }
                }
                is FallbackMode.CheckState.Checking -> {
                    // The Checking branch has no buttons, so no second check can be started from
                    // this screen while one is running.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Проверяем каналы…",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                is FallbackMode.CheckState.Available -> {
                    Text(
                        "Резервный канал доступен",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Кнопка подключения — только пока резервный канал не подключён.
                    if (!onBackup) {
                        // Connecting is offered only while the backup channel is not already on.
                        // This mirrors the disconnect block above, so only one of the two actions
                        // is visible at a time.
                        Button(
                            onClick = { FallbackMode.connectBackup() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Подключить резервный канал") }
                        Spacer(Modifier.height(8.dp))
                    }
                    // Смена канала имеет смысл, только если их больше одного.
                    if (s.channels.size > 1) {
                        OutlinedButton(
                            onClick = { FallbackMode.switchChannel() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Другой канал связи") }
                        Spacer(Modifier.height(8.dp))
                    }
                    // The recheck button is always shown in Available, whatever onBackup and the
                    // channel count are.
                    OutlinedButton(
                        onClick = { FallbackMode.checkChannels() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Проверить снова") }
                }
                is FallbackMode.CheckState.Cooldown -> {
                    // Обратный отсчёт до повторной проверки, в секундах.
                    var remaining by remember(s.untilMs) {
                        // The initial value is computed synchronously, so the first frame already
                        // shows a number before the effect runs. Keying on untilMs resets it for
                        // each new cooldown. For example, with 12 500 ms left, integer division
                        // gives 12 seconds, and a deadline already past is clamped to 0.
                        mutableLongStateOf(
                            ((s.untilMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0L),
                        )
                    }
                    // The effect is keyed on untilMs, so it restarts when a new cooldown arrives
                    // and is cancelled when the branch leaves composition. Each pass recomputes
                    // the value from the clock rather than decrementing it, so delay drift does
                    // not accumulate. For example, with 1 500 ms left the value is 1, and one
                    // second later it is 0 while the loop still runs.
                    LaunchedEffect(s.untilMs) {
                        while (System.currentTimeMillis() < s.untilMs) {
                            remaining = ((s.untilMs - System.currentTimeMillis()) / 1000)
                                .coerceAtLeast(0L)
                            kotlinx.coroutines.delay(1_000L)
                        }
                        // This runs after the loop exits, including when untilMs has already
                        // passed on entry and the loop body never executes. It guarantees the
                        // value ends at 0.
                        remaining = 0L
                    }
                    Text(
                        "Резервные каналы не найдены",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The hint switches text once remaining reaches 0. This branch itself offers
                    // no check button, so a check can be started from this screen only after
                    // checkState leaves Cooldown.
                    val hint = if (remaining > 0) {
                        "Повторная проверка будет доступна через $remaining с"
                    } else {
                        "Можно проверить снова"
                    }
                    // The hint uses onSurfaceVariant to read as secondary to the bold heading
                    // above it.
                    Text(
                        hint,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
