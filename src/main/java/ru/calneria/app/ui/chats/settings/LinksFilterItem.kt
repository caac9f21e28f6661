package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/** Links filter item of the chat settings list: the filter value and its domain list. */
@Composable
fun LazyItemScope.LinksFilterItem(linksFilter:String,linksDomains:String,canEdit:Boolean,
    scope:CoroutineScope,chatId:String,context:Context) = ru.calneria.app.ui.chats.settings.LinksFilterSection(linksFilter,linksDomains,canEdit,
                    {v:String->scope.launch { runCatching { withContext(Dispatchers.IO){ saveField(chatId,"links_filter", JsonPrimitive(v)) } }
                            .onFailure { showToast(context,"Не удалось сохранить: ${it.message}") } }},
                    {v:String->scope.launch { runCatching { withContext(Dispatchers.IO){ saveField(chatId,"links_filter_domains", JsonPrimitive(v)) } }
                            .onFailure { showToast(context,"Не удалось сохранить: ${it.message}") } }})
