package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Captures the arguments of one chatHeaderContent call, so it can be re-run with a new Composer
 * and Int.
 */
class ChatHeaderContent(
    private val `$chatId`: String,
    private val `$dmLastSeen`: String,
    private val `$chatDescription`: String,
    private val `$onClick`: () -> Unit,
    private val `$dmLineContent`: @Composable () -> Unit,
    private val `$onShowMembers`: (String, String, String) -> Unit,
    private val `$onSearchBack`: (String, String) -> Unit,
    private val `$onSearchActiveChange`: (String, Boolean) -> Unit,
    private val `$onQueryChange`: (String, String) -> Unit,
    private val `$searchContent`: @Composable ColumnScope.() -> Unit,
    private val `$onBack`: () -> Unit,
    private val `$onToggleSearch`: (Boolean) -> Unit,
    private val `$onShowInfo`: (String) -> Unit,
    private val `$dmContent`: @Composable ColumnScope.() -> Unit,
    private val `$collapsedMemberContent`: @Composable (ColumnScope, Long.() -> Unit) -> Unit,
    private val `$chatTitle`: String,
    private val `$viewModel`: ChatViewModel,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$default`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // This is a positional call, so keep it in step with chatHeaderContent's parameter order:
        // the flag fields, then $default, then p0 and p1.
        chatHeaderContent(
        `$chatId`, `$dmLastSeen`, `$chatDescription`, `$onClick`, `$dmLineContent`, `$onShowMembers`, `$onSearchBack`, `$onSearchActiveChange`, `$onQueryChange`, `$searchContent`, `$onBack`, `$onToggleSearch`, `$onShowInfo`, `$dmContent`, `$collapsedMemberContent`, `$chatTitle`, `$viewModel`, `$changed`, `$changed1`, `$default`, p0, p1)
    }
}
