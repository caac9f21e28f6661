package ru.calneria.app.ui.chats

import androidx.compose.runtime.Composer

/**
 * Holds every argument of chatInfoScreenContent14 and forwards them unchanged, adding the composer
 * and flags supplied at call time.
 */
internal class ChatInfoScreenLambda14(
    private val items: List<*>,
    private val title: String,
    private val subtitle: String,
    private val members: List<*>,
    private val lookup: Map<*, *>,
    private val selectedIds: Set<*>,
    private val disabledIds: Set<*>,
    private val onBack: Function0<*>,
    private val header: Function2<*, *, *>,
    private val footer: Function2<*, *, *>,
    private val content: Function2<*, *, *>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Any?, Any?) -> Any? {
    /**
     * The first argument must be a Composer and the second an Int, or the casts throw
     * ClassCastException.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return chatInfoScreenContent14(
            items, title, subtitle, members, lookup, selectedIds, disabledIds, onBack, header, footer,
            content, changed, changed1, changed2, composer as Composer, flags as Int
        )
    }
}
