package ru.calneria.app.ui.chats

import androidx.compose.runtime.Composer

/**
 * Holds every argument of chatInfoScreenContent45 and forwards them in declaration order, adding
 * the composer and flags supplied at call time.
 */
internal class ChatInfoScreenLambda45(
    private val title: String,
    private val subtitle: String,
    private val label: String,
    private val onClick: Function0<*>,
    private val leading: Function2<*, *, *>,
    private val trailing: Function2<*, *, *>,
    private val onAction: Function0<*>,
    private val onAction1: Function0<*>,
    private val onAction2: Function0<*>,
    private val onAction3: Function0<*>,
    private val onAction4: Function0<*>,
    private val onQueryChange: Function1<*, *>,
    private val onSelect: Function1<*, *>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Any?, Any?) -> Any? {
    /**
     * A non-Composer first argument or a non-Int second argument throws ClassCastException. The
     * argument order must match chatInfoScreenContent45 exactly.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return chatInfoScreenContent45(
            title, subtitle, label, onClick, leading, trailing, onAction, onAction1, onAction2, onAction3,
            onAction4, onQueryChange, onSelect, changed, changed1, changed2, composer as Composer, flags as Int
        )
    }
}
