package ru.calneria.app.ui.chats

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Pager slot content: one zoomable photo for [imageIds][page]. */
@Composable
internal fun PagerScope.FullscreenPageContent(
    imageIds: List<String>,
    pagerState: PagerState,
    currentZoomedDelegate: MutableState<Boolean>,
    page: Int,
) {
    val zoomablePhotoId = imageIds[page]
    val isCurrentPage = page == pagerState.currentPage
    // Keyed on page and pagerState so ZoomablePhoto gets the same lambda across recompositions.
    val onZoomChanged = remember(page, pagerState) {
        { zoomed: Boolean -> onZoomChanged(page, pagerState, currentZoomedDelegate, zoomed) }
    }
    ZoomablePhoto(
        photoId = zoomablePhotoId,
        isCurrentPage = isCurrentPage,
        onZoomChanged = onZoomChanged,
    )
}

/** Stores the zoom state only when [page] is the current pager page, so
 *  off-screen pages don't overwrite it. */
private fun onZoomChanged(
    page: Int,
    pagerState: PagerState,
    currentZoomedDelegate: MutableState<Boolean>,
    zoomed: Boolean,
) {
    // Checks the current page again at call time, because the page may have been swiped away after
    // the callback was created.
    if (page == pagerState.currentPage) currentZoomedDelegate.value = zoomed
}
