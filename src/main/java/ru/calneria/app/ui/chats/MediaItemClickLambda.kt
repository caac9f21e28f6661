/*
 * Bundles one media item with the gallery's shared UI state into a function object. A click on
 * that item then runs handleMediaItemClick with everything it needs.
 */
package ru.calneria.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Обработчик клика по элементу медиа в сетке галереи.
 */
class MediaItemClickLambda(
    private val item: MediaItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val inputMode: MutableState<MediaInputMode>,
    private val viewerState: MutableState<MediaViewerState>,
    private val fullscreenIndex: MutableIntState,
    private val showViewer: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each call passes the same captured state holders, so any writes the handler makes show up in
     * the gallery's viewer state.
     */
    override fun invoke() {
        handleMediaItemClick(item, context, scope, inputMode, viewerState, fullscreenIndex, showViewer)
    }
}
