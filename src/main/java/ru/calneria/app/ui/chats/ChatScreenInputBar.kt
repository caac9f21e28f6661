/*
 * Draws the chat composer that rises with the keyboard: an optional mention suggestion, an
 * optional broadcast checkbox, and a row with attach and sticker buttons, the text field, and a
 * send or record button. The caller owns the text, file, reply, edit id and recording mode, and
 * passes each with its setter. Every text change goes both to setInputText and to
 * viewModel.onInputChanged, so the two stay in step. The current topic, looked up in topics by
 * currentTopicId, decides whether the broadcast checkbox shows and whether the field is locked.
 * Sending captures the values, clears the fields, then calls the ViewModel.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.data.api.TopicModel

/**
 * Keeps no state of its own apart from the sticker sheet flag: everything else comes from
 * parameters or from viewModel flows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatScreenInputBar(
    chatId: String,
    chatName: String,
    isGpTopics: Boolean,
    inputText: String,
    setInputText: (String) -> Unit,
    selectedFile: SelectedFile?,
    setSelectedFile: (SelectedFile?) -> Unit,
    replyToMessage: MessageItem?,
    setReplyToMessage: (MessageItem?) -> Unit,
    editingMessageId: String?,
    setEditingMessageId: (String?) -> Unit,
    isSending: Boolean,
    recordingMode: String,
    setRecordingMode: (String) -> Unit,
    topics: List<TopicModel>,
    currentTopicId: String,
    canWriteClosedTopic: Boolean,
    canCreateBroadcastTopic: Boolean,
    isSlowMode: Boolean,
    viewModel: ChatViewModel,
    context: Context,
    tryOpenRecordingDialog: () -> Unit,
    setShowAttachSheet: (Boolean) -> Unit,
    setShowScheduleSheet: (Boolean) -> Unit,
    setShowScheduledListSheet: (Boolean) -> Unit,
    onOpenStickerPackManager: () -> Unit,
) {
    // Нижняя часть поднимается вместе с клавиатурой: подсказки упоминаний,
    // отметка broadcast и строка ввода.
    Column(
        modifier = Modifier.imePadding(),
    ) {
        // === @упоминания: список подстановок ===
        // Ищем @query в конце текста (упрощённо — по всему тексту).
        // Показываем до 5 кандидатов, фильтруя по подстроке.
        // При выборе — подставляем @имя в поле ввода.
        val mentionMatch = Regex(".*(?:^|\\s|[(\\[])@([^\\s@]*)$").find(inputText)
        // The regex matches only an @ at the start of the text or after whitespace, "(" or "[",
        // followed by non-space, non-@ characters up to the end. For "hi @An" the query is "an",
        // and for "hi @" it is "". For "mail@x" there is no match, so no list is shown.
        val mentionQuery = mentionMatch?.groupValues?.get(1)?.lowercase()
        if (mentionQuery != null) {
            // Пока простой источник — имя текущего чата.
            val mentionCandidates = listOf(chatName)
                .filter {
                    // Blank names are never offered, and an empty query accepts every name. Since
                    // the source list holds only chatName, at most one candidate appears despite
                    // take(5).
                    it.isNotBlank() && (mentionQuery.isEmpty() ||
                        it.lowercase().contains(mentionQuery))
                }
                .take(5)
            // When nothing matches the query, the suggestion surface is not drawn at all.
            if (mentionCandidates.isNotEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 4.dp
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    ) {
                        mentionCandidates.forEach { candidate ->
                            Text(
                                text = "@$candidate",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Заменяем @query в конце текста.
                                        // The query is cut by its position: mentionQuery is
                                        // lowercased and may not match the typed text.
                                        val prefix = inputText.take(mentionMatch!!.groups[1]!!.range.first)
                                            .removeSuffix("@")
                                        // Example: for "hi @An", group 1 starts at index 4, so
                                        // take(4) gives "hi @", removeSuffix leaves "hi ", and the
                                        // field becomes "hi @<chatName> ". The trailing space ends
                                        // the mention, so the regex no longer matches and the list
                                        // disappears.
                                        setInputText("$prefix@$candidate ")
                                        // Mirrors the new text into the ViewModel in the same way
                                        // as the text field's onValueChange.
                                        viewModel.onInputChanged("$prefix@$candidate ")
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }

        // Чекбокс broadcast — только в broadcast-теме и при праве создавать такие темы.
        val currentTopic = if (isGpTopics) topics.find { it.topicId == currentTopicId } else null
        // An unknown currentTopicId gives a null topic, which counts as not broadcast. Outside
        // topic mode nothing is looked up.
        val isCurrentTopicBroadcast = isGpTopics && currentTopic?.isBroadcast == true
        // Both conditions are needed: a broadcast topic alone does not show the checkbox without
        // the right to create broadcast topics.
        val showBroadcastField = isCurrentTopicBroadcast && canCreateBroadcastTopic
        // The flag is collected on every composition, even while the checkbox is hidden, so the
        // composable calls keep the same order whichever way the if goes.
        val broadcastFlagState = viewModel.broadcastFlag.collectAsStateWithLifecycle()
        if (showBroadcastField) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The box has no local copy of its state: it shows the ViewModel flag, and a tap
                // goes through setBroadcastFlag. The new state appears only once the flow emits
                // it.
                Checkbox(
                    checked = broadcastFlagState.value,
                    onCheckedChange = { viewModel.setBroadcastFlag(it) },
                )
                Text(
                    text = "🛰 Рассылать по серверам",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 2.dp)
                )
            }
        }

        // Строка ввода: вложения, стикеры, поле ввода и кнопка отправки/записи
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Кнопка вложений — открывает отдельный BottomSheet.
            IconButton(
                onClick = { setShowAttachSheet(true) },
                enabled = !isSending,
                modifier = Modifier.size(38.dp),
            ) {
                // Only opens the attach sheet through the caller. The button is disabled while a
                // send is in progress.
                Icon(Icons.Filled.AttachFile, contentDescription = "Прикрепить")
            }

            // Кнопка стикеров — открывает [StickerPickerSheet].
            var showStickerPicker by remember { mutableStateOf(false) }
            // The sheet flag uses remember, so it survives recomposition but not recreation of the
            // screen.
            IconButton(
                onClick = { showStickerPicker = true },
                enabled = !isSending,
                modifier = Modifier.size(38.dp),
            ) {
                Icon(Icons.Filled.EmojiEmotions, contentDescription = "Стикеры")
            }

            // The sheet is part of the composition only while the flag is true. Dismissing it
            // removes it.
            if (showStickerPicker) {
                // The sheet gets the current reply target and a callback that clears it in the
                // caller's state. Opening the manager closes this sheet before the caller's
                // callback runs.
                StickerPickerSheet(
                    chatId = chatId,
                    onDismiss = { showStickerPicker = false },
                    onOpenManager = {
                        showStickerPicker = false
                        onOpenStickerPackManager()
                    },
                    replyToMsgId = replyToMessage?.id,
                    onReplyCleared = { setReplyToMessage(null) },
                )
            }

            // Закрытая тема без права писать — поле ввода отключено
            val currentTopic2 = if (isGpTopics) topics.find { it.topicId == currentTopicId } else null
            // Locked only in topic mode, when the topic's state is exactly "closed" and the user
            // lacks the right to write there. A missing topic or any other state leaves the field
            // editable.
            val isClosedTopic = isGpTopics && currentTopic2?.state == "closed" && !canWriteClosedTopic

            Spacer(Modifier.width(4.dp))
            // The field is disabled while sending or when the topic is locked. The placeholder is
            // told about the lock so it can say why.
            OutlinedTextField(
                value = inputText,
                onValueChange = {
                    setInputText(it)
                    viewModel.onInputChanged(it)
                },
                modifier = Modifier.weight(1f),
                enabled = !isSending && !isClosedTopic,
                placeholder = {
                    ComposerStatusText(
                        composerLockedByClosedTopic = isClosedTopic,
                    )
                },
                maxLines = 4,
                singleLine = false,
            )

            Spacer(Modifier.width(4.dp))

            // While a send runs, the spinner takes the place of both the send and the mic buttons.
            // With the attach and sticker buttons also disabled, no new send can start from this
            // bar.
            if (isSending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // Если есть текст или файл — кнопка Send (короткое нажатие).
                // Без текста и файла — кнопка mic/кружок (короткое нажатие переключает режим,
                // удержание открывает запись).
                val hasText = inputText.isNotBlank()
                // A file alone is enough to send. Text of only spaces with no file counts as
                // empty, so the mic button shows instead.
                val canSend = hasText || selectedFile != null

                // When a file is selected, the file branch below wins. The text goes out as its
                // caption, and any edit mode is cleared instead of being applied.
                if (canSend) {
                    // Кнопка Send — короткое нажатие: text+file или plain text.
                    // Long-press → sheet планирования (Schedule).
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .combinedClickable(
                                enabled = canSend,
                                onClick = {
                                    if (selectedFile != null) {
                                        // Media (с подписью из поля ввода или без)
                                        val file = selectedFile
                                        // A caption of only whitespace becomes null, so no empty
                                        // caption is sent. "  hi " is sent as "hi".
                                        val caption = inputText.trim().ifEmpty { null }
                                        // Everything needed for the send is read first. Then the
                                        // bar, file, edit mode and reply are cleared, and only
                                        // then is the request started. The send uses these
                                        // captured values, not the emptied fields.
                                        val replyId = replyToMessage?.id
                                        setInputText("")
                                        viewModel.onInputChanged("")
                                        setSelectedFile(null)
                                        setEditingMessageId(null)
                                        setReplyToMessage(null)
                                        // Sends with the captured file, caption and replyId. The
                                        // state cleared just above is not read here.
                                        viewModel.sendMediaMessage(
                                            chatId = chatId,
                                            bytes = file.bytes,
                                            name = file.name,
                                            mimeType = file.mimeType,
                                            caption = caption,
                                            replyTo = replyId,
                                        )
                                    } else if (inputText.isNotBlank()) {
                                        // Text
                                        val text = inputText.trim()
                                        // Если редактируем — вызов edit с editingMessageId
                                        val editId = editingMessageId
                                        // The same capture-then-clear order as in the media
                                        // branch: editId and replyId are read before the setters
                                        // run.
                                        val replyId = replyToMessage?.id
                                        setInputText("")
                                        viewModel.onInputChanged("")
                                        setEditingMessageId(null)
                                        setReplyToMessage(null)
                                        // An edit uses only the message id and the trimmed text,
                                        // so a reply target captured here is dropped rather than
                                        // sent.
                                        if (editId != null) {
                                            viewModel.editMessage(editId, text)
                                        } else {
                                            // A new message carries the reply id, or null when no
                                            // reply was chosen.
                                            viewModel.sendMessage(chatId, text, replyId)
                                        }
                                    }
                                },
                                onLongClick = {
                                    // Long-press — планирование через ScheduleSheet
                                    if (inputText.isNotBlank()) {
                                        // The scheduling sheet needs text. In this branch blank
                                        // text means only a file is selected, so a long press then
                                        // opens the list of scheduled messages instead.
                                        setShowScheduleSheet(true)
                                    } else {
                                        // Если нет текста — открываем список scheduled
                                        setShowScheduledListSheet(true)
                                    }
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is always drawn in the primary color here, because this branch
                        // runs only when canSend is true.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Отправить (удержание — запланировать)",
                            tint = if (canSend) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // Без текста и файла — кнопка mic/кружок с переключателем.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .combinedClickable(
                                onClick = {
                                    val newMode = if (recordingMode == "voice") "circle" else "voice"
                                    if (newMode == "circle" && isSlowMode) {
                                        // Switching to circle mode is refused in slow mode: the
                                        // mode stays "voice" and only a toast is shown. Switching
                                        // back to voice is always allowed.
                                        Toast.makeText(
                                            context,
                                            "На медленном режиме кружки недоступны",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        // Any mode other than "voice" toggles to "voice". "voice"
                                        // toggles to "circle".
                                        setRecordingMode(newMode)
                                        // The toast confirms the mode just chosen, read from
                                        // newMode because recordingMode still holds the old value
                                        // until the next composition.
                                        Toast.makeText(
                                            context,
                                            if (newMode == "voice") "Голос" else "Кружок",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                },
                                onLongClick = {
                                    // Long-press на мик → диалог записи
                                    tryOpenRecordingDialog()
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // "voice" shows the mic icon, and any other mode shows the camera icon. A
                        // long press opens the recording dialog through tryOpenRecordingDialog.
                        Icon(
                            imageVector = if (recordingMode == "voice") Icons.Filled.Mic
                            else Icons.Filled.PhotoCamera,
                            contentDescription = if (recordingMode == "voice") "Голосовое"
                            else "Кружок",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}
