/*
 * Renders message text with URLs and mentions highlighted as tappable spans, and shows plain text
 * in a selectable container when no span survives. Mention offsets arrive as UTF-8 byte positions
 * and are mapped to string indices. Mentions and URL regex matches are merged into one list sorted
 * by start, then emitted left to right while skipping overlaps. A URL tap only stores the URL in
 * state, which opens a confirmation dialog, and confirming starts a view intent.
 */
package ru.calneria.app.ui.chats

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import ru.calneria.app.data.api.MessageMention

/**
 * Текст пузыря: ссылки и упоминания подсвечены и кликабельны, остальное — с
 * [SelectionContainer] (можно выделить и скопировать). Тап по ссылке спрашивает
 * подтверждение ("Перейти") и открывает её в системном браузере; тап по
 * упоминанию даёт [onMentionClick] (открыть контакт).
 */
@Composable
fun LinkifiedText(
    text: String,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
    modifier: Modifier = Modifier,
    mentions: List<MessageMention> = emptyList(),
    onMentionClick: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val accent = MaterialTheme.colorScheme.primary
    // Non-null means the confirmation dialog is shown. The URL click handler sets it, and every
    // dialog button or a dismiss clears it.
    var pendingUrl by remember { mutableStateOf<String?>(null) }

    // onMentionClick is not a key, so the annotated text is rebuilt only when text, accent or
    // mentions change.
    val annotated = remember(text, accent, mentions) {
        buildAnnotatedString {
            // Вычисляем все спаны (mentions + urls), сортируем по позиции; перекрывающиеся пропускаются.
            data class Span(val start: Int, val end: Int, val kind: String, val payload: String)
            val spans = mutableListOf<Span>()
            // mentions: offsets в UTF-8 байтах → конвертируем в индексы символов строки
            if (mentions.isNotEmpty()) {
                // Build byte→char index offset map
                val byteToCp = HashMap<Int, Int>()
                /**
                 * Walks the string one code point at a time and records the char index where each
                 * UTF-8 byte offset begins. For "Привет", each Cyrillic letter takes 2 bytes, so
                 * byte 4 maps to char 2. An emoji takes 4 bytes but 2 chars.
                 */
                var bytePos = 0
                var cpPos = 0
                while (cpPos < text.length) {
                    byteToCp[bytePos] = cpPos
                    val cp = text.codePointAt(cpPos)
                    val cpLen = Character.charCount(cp)
                    // Encodes the single code point to count its UTF-8 length, which is 1 to 4
                    // bytes.
                    val byteLen = String(intArrayOf(cp), 0, 1).toByteArray(Charsets.UTF_8).size
                    bytePos += byteLen
                    cpPos += cpLen
                }
                /**
                 * Maps the total byte length to text.length, so a mention ending at the last
                 * character resolves exactly.
                 */
                byteToCp[bytePos] = text.length

                /**
                 * An exact boundary is used directly. An offset inside a multi-byte character
                 * snaps back to the nearest lower boundary. An offset past the end resolves to
                 * text.length. A negative offset resolves to 0.
                 */
                fun resolve(byteOff: Int): Int =
                    byteToCp[byteOff] ?: byteToCp.entries
                        .filter { it.key <= byteOff }
                        .maxByOrNull { it.key }?.value ?: 0

                /**
                 * Empty or inverted ranges are dropped before conversion.
                 */
                for (m in mentions.filter { it.end > it.start }.sortedBy { it.start }) {
                    spans += Span(resolve(m.start), resolve(m.end), "MENTION", m.userId)
                }
            }
            // urls
            val urlRegex = Regex("(https?://\\S+|www\\.\\S+)")
            urlRegex.findAll(text).forEach { m ->
                spans += Span(m.range.first, m.range.last + 1, "URL", m.value.trimEnd('.', ',', ';', ':', ')', ']'))
            }
            // sortBy is stable, so a mention and a URL with the same start keep the mention first,
            // because mentions were added first.
            spans.sortBy { it.start }

            var cursor = 0
            for (s in spans) {
                // A span that starts inside an already emitted span is skipped entirely. The
                // earlier-starting span wins.
                if (s.start < cursor) continue
                if (s.start > cursor) append(text.substring(cursor, s.start))
                val slice = text.substring(s.start, s.end)
                when (s.kind) {
                    "URL" -> {
                        pushStringAnnotation("URL", s.payload)
                        withStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)) { append(slice) }
                        pop()
                    }
                    "MENTION" -> {
                        pushStringAnnotation("MENTION", s.payload)
                        withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) { append(slice) }
                        pop()
                    }
                }
                cursor = s.end
            }
            if (cursor < text.length) append(text.substring(cursor))
        }
    }

    // This is true only if at least one span was emitted after overlap skipping.
    val hasSpans = annotated.getStringAnnotations("URL", 0, annotated.length).isNotEmpty() ||
        annotated.getStringAnnotations("MENTION", 0, annotated.length).isNotEmpty()

    if (!hasSpans) {
        SelectionContainer {
            Text(text = text, modifier = modifier, color = color, style = style)
        }
    } else {
        // ClickableText takes no separate color parameter, so the base color goes into the style.
        val linkStyle = style.copy(color = color)
        val onClickRegion = remember(annotated, onMentionClick) {
            { offset: Int ->
                val url = annotated.getStringAnnotations("URL", offset, offset).firstOrNull()
                val mention = if (url == null) annotated.getStringAnnotations("MENTION", offset, offset).firstOrNull() else null
                when {
                    url != null -> pendingUrl = url.item
                    mention != null -> onMentionClick(mention.item)
                }
            }
        }
        ClickableText(
            text = annotated,
            style = linkStyle,
            modifier = modifier,
            onClick = onClickRegion,
        )
    }
    // The dialog is composed after either branch, so it appears over both plain and linked text.
    pendingUrl?.let { url ->
        AlertDialog(
            onDismissRequest = { pendingUrl = null },
            title = { Text("Перейти по ссылке?") },
            text = { Text(url, style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                TextButton(onClick = {
                    pendingUrl = null
                    val target = if (url.startsWith("www.")) "https://$url" else url
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(target))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text("Перейти") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUrl = null }) { Text("Отмена") }
            },
        )
    }
}
