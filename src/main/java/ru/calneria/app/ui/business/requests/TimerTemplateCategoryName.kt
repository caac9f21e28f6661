/*
 * Maps a category pair to its second element and ignores the first.
 */
package ru.calneria.app.ui.business.requests

internal object TimerTemplateCategoryName : (Pair<String, String>) -> CharSequence {
    override fun invoke(cat: Pair<String, String>): CharSequence = cat.second
}
