/*
 * Shows polls inside a chat or channel feed and lets users create them, using Compose over
 * TransportManager.api. PollCard owns three MutableStates: the poll, an error text and a loading
 * flag. pollCardReload fills them by fetching the poll and decoding it with the lenient pollJson.
 * Voting, revoting and closing each call the API and then reload, so the card always redraws from
 * what the server returns. Tapping a result row opens PollVotersSheet for that option.
 * PollCreateSheet checks its form locally, sends a CreatePollRequest and passes the new poll id to
 * onCreated.
 */
package ru.calneria.app.ui.polls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.CreatePollRequest
import ru.calneria.app.data.api.PollAnswerInput
import ru.calneria.app.data.api.PollState
import ru.calneria.app.data.api.PollVoter
import ru.calneria.app.transport.ApiException
import ru.calneria.app.transport.TransportManager

/**
 * Lenient decoder shared by the card and the voters sheet. ignoreUnknownKeys lets the server add
 * fields without breaking decoding. coerceInputValues makes a null or unknown enum value fall back
 * to the property's default instead of throwing.
 */
private val pollJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

/**
 * Any decoding failure becomes null, which the card shows as a missing poll rather than a crash.
 */
private fun decodePoll(obj: JsonObject): PollState? = try {
    pollJson.decodeFromJsonElement(PollState.serializer(), obj)
} catch (_: Exception) {
    null
}

/**
 * Writes straight into the card's states, so it can run from any coroutine the card launches. If
 * the fetch succeeds but decoding fails, the poll becomes null and the error becomes "not found".
 * If the fetch throws, only the error text changes and any previous poll stays on screen. The
 * loading flag is cleared in every outcome and is never set back to true here, so later reloads do
 * not bring back the loading text.
 */
internal suspend fun pollCardReload(
    pollId: String,
    pollState: MutableState<PollState?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        setPollCardPoll(pollState, decodePoll(TransportManager.api.getPoll(pollId)))
        // Reads the value just written, so a failed decode gives the "not found" message and a
        // good one clears any earlier error.
        setPollCardError(error, if (pollState.value == null) "Опрос не найден" else null)
    } catch (_: Exception) {
        // The card shows this text only while the poll is null, so a failed reload of a poll that
        // is already displayed shows no message.
        setPollCardError(error, "Опрос недоступен")
    } finally {
        loading.value = false
    }
}

internal fun setPollCardError(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setPollCardPoll(state: MutableState<PollState?>, value: PollState?) { state.value = value }

/** Inline-карточка опроса в ленте канала/чата. */
@Composable
fun PollCard(pollId: String, modifier: Modifier = Modifier) {
    // Every remember below is keyed by pollId. If the card is reused for another poll, its data,
    // selection and open sheet start fresh instead of carrying over.
    val scope = rememberCoroutineScope()
    val pollState = remember(pollId) { mutableStateOf<PollState?>(null) }
    var poll by pollState
    val failedTextState = remember(pollId) { mutableStateOf<String?>(null) }
    var failedText by failedTextState
    val loadingState = remember(pollId) { mutableStateOf(true) }
    val loading by loadingState
    // Option ids ticked in a multiple-choice poll but not yet submitted. The list lives only on
    // the client until the vote button sends it.
    var multiSelection = remember(pollId) { mutableStateListOf<String>() }
    // Id of the option whose voter list is open. Null means the sheet is closed.
    var voters by remember(pollId) { mutableStateOf<String?>(null) }

    // Local wrapper so every action reloads into the same three states the card reads.
    suspend fun reload() = pollCardReload(pollId, pollState, failedTextState, loadingState)

    // Runs the first load, and runs it again whenever pollId changes.
    LaunchedEffect(pollId) { reload() }

    Surface(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(12.dp)) {
            // Order matters. The loading text wins first; the error text is used only after
            // loading ends with no poll. A null error, as left by deletion, falls back to the
            // default text.
            when {
                loading -> Text("Загрузка опроса…", style = MaterialTheme.typography.bodySmall)
                poll == null -> Text(failedText ?: "Опрос не найден", style = MaterialTheme.typography.bodySmall)
                else -> {
                    val p = poll!!
                    // Compared with creatorId further down to decide whether the creator's close
                    // and delete buttons appear.
                    val myId = TransportManager.savedUserId.orEmpty()
                    val votedAny = p.myVotes.isNotEmpty()
                    // Results replace the voting controls once the user has any vote or the poll
                    // is closed.
                    val showResults = votedAny || p.isClosed
                    val isQuiz = p.pollType == "quiz"
                    val isMulti = p.pollType == "multiple"

                    Text(p.question, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))

                    p.options.forEach { opt ->
                        val mine = opt.id in p.myVotes
                        if (showResults) {
                            // Integer percent of voters, rounded down. For example, 2 votes out of
                            // 3 voters gives 200 / 3 = 66. Rounding down means the shares can add
                            // up to less than 100. With no voters the percent is 0, which avoids
                            // dividing by zero.
                            val pct = if (p.totalVoters > 0) ((opt.voteCount * 100) / p.totalVoters).toInt() else 0
                            // Branch order matters. In a quiz the user has answered, the correct
                            // option is always green, even if the user picked it. Only a wrong
                            // pick turns red. Outside that case, the user's own picks use the
                            // primary color.
                            val bar = when {
                                isQuiz && votedAny && opt.correct -> Color(0xFF2E7D32)
                                isQuiz && votedAny && mine && !opt.correct -> Color(0xFFC62828)
                                mine -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.outlineVariant
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 3.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.surface)
                                    .clickable(enabled = !p.isAnonymous && opt.voteCount > 0) { voters = opt.id }
                            ) {
                                // Drawn first so the Row below sits on top of this fill bar. Its
                                // width is the percent as a fraction, so 66 fills 0.66 of the row
                                // and 0 draws nothing.
                                Box(
                                    Modifier
                                        .fillMaxWidth(pct / 100f)
                                        .height(34.dp)
                                        .background(bar.copy(alpha = 0.3f))
                                )
                                Row(
                                    Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        opt.optionText,
                                        modifier = Modifier.weight(1f),
                                        fontWeight = if (mine) FontWeight.SemiBold else FontWeight.Normal,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    if (isQuiz && votedAny && opt.correct) {
                                        Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = Color(0xFF2E7D32))
                                        Spacer(Modifier.width(4.dp))
                                    }
                                    Text("${opt.voteCount} · $pct%", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        } else {
                            // Voting mode. This branch is reached only when the user has not voted
                            // and the poll is not closed.
                            val picked = opt.id in multiSelection
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable(enabled = !p.isClosed) {
                                        // A multiple-choice tap only toggles the local selection.
                                        // A limit of 0 or less means no limit. With a limit of 2
                                        // and two options ticked, a third tap is ignored until one
                                        // is unticked. A single-choice tap sends the vote at once;
                                        // runCatching drops any failure, and the reload still
                                        // runs.
                                        if (isMulti) {
                                            if (picked) multiSelection.remove(opt.id)
                                            else if (p.maxChoices <= 0 || multiSelection.size < p.maxChoices) multiSelection.add(opt.id)
                                        } else {
                                            scope.launch {
                                                runCatching { TransportManager.api.votePoll(pollId, listOf(opt.id)) }
                                                reload()
                                            }
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The radio is always drawn unselected, because a single-choice
                                // pick is sent right away and the card then switches to results.
                                if (isMulti) Checkbox(checked = picked, onCheckedChange = null)
                                else RadioButton(selected = false, onClick = null)
                                Spacer(Modifier.width(8.dp))
                                Text(opt.optionText, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }

                    // The submit button appears only once at least one option is ticked.
                    if (!showResults && isMulti && multiSelection.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Button(onClick = {
                            scope.launch {
                                runCatching { TransportManager.api.votePoll(pollId, multiSelection.toList()) }
                                reload()
                            }
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("Голосовать")
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // Produces, for example, "5 голосов  ·  Анонимный  ·  Закрыт". The limit is
                    // listed only for multiple-choice polls that have a positive cap.
                    val footer = buildList {
                        add("${p.totalVoters} ${pluralVotes(p.totalVoters)}")
                        if (p.isAnonymous) add("Анонимный")
                        if (isQuiz) add("Квиз")
                        if (isMulti && p.maxChoices > 0) add("До ${p.maxChoices}")
                        if (p.isClosed) add("Закрыт")
                    }.joinToString("  ·  ")
                    Text(footer, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Sends an empty vote list and then reloads. If the reloaded myVotes is
                        // empty, the card goes back to voting mode.
                        if (votedAny && !p.isClosed && p.allowsRevote) {
                            TextButton(onClick = {
                                scope.launch {
                                    runCatching { TransportManager.api.votePoll(pollId, emptyList()) }
                                    reload()
                                }
                            }) { Text("Переголосовать") }
                        }
                        // The close and delete controls appear only when the creator id matches
                        // the saved user id.
                        if (p.creatorId == myId) {
                            if (!p.isClosed) {
                                TextButton(onClick = {
                                    scope.launch {
                                        runCatching { TransportManager.api.closePoll(pollId) }; reload()
                                    }
                                }) { Text("Закрыть") }
                            }
                            // Instead of reloading, this clears the poll and the error text, so
                            // the card falls back to the default "not found" text.
                            TextButton(onClick = {
                                scope.launch {
                                    runCatching { TransportManager.api.deletePoll(p.id) }
                                    poll = null
                                    failedText = null
                                }
                            }) { Text("Удалить") }
                        }
                    }
                }
            }
        }
    }

    // The sheet is shown only while an option is chosen and the poll is loaded. Dismissing it
    // clears the choice.
    voters?.let { optionId ->
        if (poll != null) PollVotersSheet(pollId, optionId, onDismiss = { voters = null })
    }
}

/**
 * Loads the voters for one option when the sheet opens, and again if the poll or option changes.
 * The list stays null while loading. An empty list stands for both "no voters yet" and any failed
 * request. A separate flag is set when the server refuses because the poll is anonymous.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PollVotersSheet(pollId: String, optionId: String, onDismiss: () -> Unit) {
    var voters by remember { mutableStateOf<List<PollVoter>?>(null) }
    var anonymous by remember { mutableStateOf(false) }
    LaunchedEffect(pollId, optionId) {
        try {
            val resp = TransportManager.api.getPollVoters(pollId, optionId)
            // A response without a "voters" key is treated as an empty list.
            voters = resp["voters"]?.let { el ->
                pollJson.decodeFromJsonElement(ListSerializer(PollVoter.serializer()), el)
            } ?: emptyList()
        } catch (e: ApiException) {
            // The exception message is the only signal used to tell a hidden list apart from other
            // API errors.
            if (e.message == "anonymous_poll") anonymous = true else voters = emptyList()
        } catch (_: Exception) {
            voters = emptyList()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp).padding(bottom = 24.dp)) {
            Text("Проголосовали", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // The anonymous check comes first, because the voter list stays null when that error
            // occurs.
            when {
                anonymous -> Text("Анонимный опрос — список проголосовавших скрыт",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                voters == null -> Text("Загрузка…", style = MaterialTheme.typography.bodySmall)
                voters!!.isEmpty() -> Text("Пока никто не проголосовал",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                else -> voters!!.forEach { v ->
                    Text(v.displayName ?: v.userId, modifier = Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** Лист создания опроса. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PollCreateSheet(
    chatId: String? = null, channelId: String? = null,
    postId: String? = null, messageId: String? = null,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit
) {
    // The form state is not keyed, so it lasts for as long as the sheet stays in the composition.
    val scope = rememberCoroutineScope()
    var question by remember { mutableStateOf("") }
    // The answers list and answersCorrect are parallel lists. Every add or remove below changes
    // both at the same index, so flag i always belongs to answer i.
    val answers = remember { mutableStateListOf("", "") }
    val answersCorrect = remember { mutableStateListOf(false, false) }
    var type by remember { mutableStateOf("single") }
    var anonymous by remember { mutableStateOf(true) }
    var allowsRevote by remember { mutableStateOf(false) }
    // Kept as text for the field. It is parsed only when the poll is sent.
    var maxChoices by remember { mutableStateOf("3") }
    var isCreating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .padding(bottom = 24.dp)
                .heightIn(max = 560.dp),
        ) {
            Text("Новый опрос", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // Input longer than 300 characters is rejected as a whole, not cut short. Pasting 301
            // characters leaves the question unchanged.
            OutlinedTextField(
                value = question, onValueChange = { if (it.length <= 300) question = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Вопрос") }
            )
            Spacer(Modifier.height(8.dp))
            answers.indices.forEach { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = answers[i],
                        onValueChange = { if (it.length <= 200) answers[i] = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Вариант ${i + 1}") }
                    )
                    // The correct-answer toggles appear only in quiz mode. The flags stay in the
                    // list in every mode but are sent only for quizzes.
                    if (type == "quiz") IconButton(onClick = { answersCorrect[i] = !answersCorrect[i] }) {
                        Checkbox(checked = answersCorrect[i], onCheckedChange = null)
                    }
                    // A row can be removed only while more than two exist, which keeps the form at
                    // two or more rows.
                    if (answers.size > 2) IconButton(onClick = { answers.removeAt(i); answersCorrect.removeAt(i) }) { Text("✕") }
                }
            }
            // Rows are capped at 10.
            if (answers.size < 10) TextButton(onClick = { answers.add(""); answersCorrect.add(false) }) { Text("+ вариант") }

            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = type == "single", onClick = { type = "single" }, label = { Text("Один") },
                    modifier = Modifier.padding(end = 6.dp))
                FilterChip(selected = type == "multiple", onClick = { type = "multiple" }, label = { Text("Несколько") },
                    modifier = Modifier.padding(end = 6.dp))
                FilterChip(selected = type == "quiz", onClick = { type = "quiz" }, label = { Text("Квиз") },
                    modifier = Modifier.padding(end = 6.dp))
            }
            if (type == "multiple") OutlinedTextField(
                value = maxChoices, onValueChange = { maxChoices = it.filter(Char::isDigit).take(2) },
                label = { Text("Максимум выборов") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(180.dp)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = anonymous, onCheckedChange = { anonymous = it }); Text("Анонимный")
                Spacer(Modifier.width(12.dp))
                Checkbox(checked = allowsRevote, onCheckedChange = { allowsRevote = it }); Text("Переголосование")
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    val cleanAnswers = answers.mapIndexed { i, s -> s.trim() to answersCorrect[i] }.filter { it.first.isNotEmpty() }
                    if (question.isBlank() || cleanAnswers.size < 2) { error = "Вопрос и минимум 2 варианта"; return@Button }
                    isCreating = true; error = null
                    scope.launch {
                        runCatching {
                            val isMulti = type == "multiple"
                            val req = CreatePollRequest(
                                question = question,
                                answers = cleanAnswers.map {
                                    PollAnswerInput(
                                        text = it.first,
                                        correct = if (type == "quiz") it.second else null
                                    )
                                },
                                pollType = type,
                                isAnonymous = anonymous, isQuiz = type == "quiz",
                                allowsMultipleAnswers = isMulti, allowsRevote = allowsRevote,
                                maxAnswers = if (isMulti && (maxChoices.toIntOrNull() ?: 0) > 1) maxChoices.toIntOrNull() else null,
                                channelId = channelId, chatId = chatId, postId = postId, messageId = messageId
                            )
                            val resp = TransportManager.api.createPoll(req)
                            // The new id is read from poll.id in the response. If it is missing,
                            // the thrown message "bad_poll_response" becomes the shown error.
                            val id = (resp["poll"] as? JsonObject)?.get("id")?.jsonPrimitive?.content
                                ?: throw IllegalStateException("bad_poll_response")
                            id
                        }.onSuccess { onCreated(it) }
                            .onFailure { error = it.message ?: "Ошибка создания опроса" }
                        // Runs after success or failure, so the button is enabled again in both
                        // cases.
                        isCreating = false
                    }
                },
                enabled = !isCreating, modifier = Modifier.fillMaxWidth()
            ) { Text("Создать") }
        }
    }
}

/**
 * Picks the Russian noun form from the last one and two digits. 1 and 21 give "голос". 11 gives
 * "голосов". 2, 3, 4 and 22 give "голоса". 12 to 14, 5 and 0 give "голосов". A negative n has a
 * negative remainder, so it also gives "голосов".
 */
private fun pluralVotes(n: Long): String {
    val m = (n % 10).toInt(); val m100 = (n % 100).toInt()
    return when {
        m == 1 && m100 != 11 -> "голос"
        m in 2..4 && (m100 !in 12..14) -> "голоса"
        else -> "голосов"
    }
}
