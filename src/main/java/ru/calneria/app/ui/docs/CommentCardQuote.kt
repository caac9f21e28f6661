package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

// Shows the quoted anchor text of a comment, cut to 80 characters.
internal fun CommentCardQuote(c: DocComment): @Composable () -> Unit = {
    Text(
        text = "\u00ab" + c.anchorQuote.orEmpty().take(80) + (if (c.anchorQuote.orEmpty().length > 80) "..." else "") + "\u00bb",
        modifier = Modifier.padding(6.dp),
        fontStyle = FontStyle.Italic,
        style = MaterialTheme.typography.bodySmall,
    )
}
