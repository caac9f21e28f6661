package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Flood protection item of the chat settings list; each change is saved on the IO dispatcher. */
@Composable
fun LazyItemScope.FloodProtectionItem(floodEnabled:Boolean,floodCount:Int,floodWindow:Int,
    floodMuteHrs:Int,canEdit:Boolean,scope:CoroutineScope,
    chatId:String,context:Context) = ru.calneria.app.ui.chats.settings.FloodProtectionSection(floodEnabled,floodCount,floodWindow,floodMuteHrs,canEdit,{k,v->
                        scope.launch { runCatching { withContext(Dispatchers.IO){ saveField(chatId,k,v) } }
                            .onFailure { showToast(context,"Не удалось сохранить: ${it.message}") } }
                    })
