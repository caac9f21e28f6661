/*
 * Shows favourites storage settings: cloud usage and limit, the offline flag, the local cache size
 * and the favourite folder tree. Quota values come from FavoritesRepository.quota collected as
 * state, and they are refreshed once on entry. Each change goes through setQuota, which takes both
 * the limit and the offline flag, so each control resends the other's current value. The cache
 * size is read from FavoritesRepository and refreshed only after clearing.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.FavoritesRepository
import ru.calneria.app.ui.folders.FavoriteFoldersTree

/** Лимиты облачного избранного. */
private val CLOUD_LIMITS = listOf(512L shl 20, 1536L shl 20, 5120L shl 20)

/** Избранное: облачная квота, офлайн-кэш и дерево подпапок. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val quota by FavoritesRepository.quota.collectAsState()
    val cacheSize = remember { mutableStateOf(FavoritesRepository.cacheSize(context)) }

    LaunchedEffect(Unit) { FavoritesRepository.reloadQuota() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Избранное") }, navigationIcon = { BackButtonContent(onBack) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            SectionHeader("Облако")
            // The click handler is empty, so this row only displays usage.
            SimpleRow("Занято", "${mb(quota.cloudUsed)} из ${mb(quota.cloudLimit)}") {}
            DropdownRow(
                label = "Лимит",
                selected = mb(quota.cloudLimit),
                options = CLOUD_LIMITS.map { it.toString() to mb(it) },
                current = quota.cloudLimit.toString(),
                onSelect = { v -> scope.launch { FavoritesRepository.setQuota(v.toLong(), quota.offlineEnabled) } },
            )
            SettingsToggleRow("Офлайн-доступ", "Хранить медиа избранного на устройстве", quota.offlineEnabled) { on ->
                scope.launch { FavoritesRepository.setQuota(quota.cloudLimit, on) }
            }
            SimpleRow("Кэш на устройстве", mb(cacheSize.value)) {
                FavoritesRepository.clearCache(context)
                // Re-read after clearing, because the remembered value is not observed and would
                // otherwise keep showing the old size.
                cacheSize.value = FavoritesRepository.cacheSize(context)
            }
            HorizontalDivider()
            SectionHeader("Подпапки")
            FavoriteFoldersTree()
        }
    }
}

/**
 * Gives whole megabytes by shifting right 20 bits, which truncates: 1,572,863 bytes gives "1 МБ".
 */
private fun mb(bytes: Long) = "${bytes shr 20} МБ"
