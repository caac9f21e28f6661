/*
 * Dispatches each incoming transport frame by its method name to the matching FavoritesRepository
 * reload; frames with any other method name are ignored.
 */
package ru.calneria.app.data.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.calneria.app.transport.Frame

/**
 * Routes unsolicited server events to the repository.
 */
internal object ServerEventCollector : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        // A favorite_updated frame reloads only when a current kind is set, reusing the stored
        // folder, search, author, date and sort filters; with no kind it does nothing.
        when (value.method) {
            "favorite_updated" -> FavoritesRepository.currentKind?.let { kind ->
                FavoritesRepository.loadCategory(
                    kind = kind,
                    folderId = FavoritesRepository.currentFolderId,
                    search = FavoritesRepository.currentSearch,
                    authorId = FavoritesRepository.currentAuthorId,
                    dateFrom = FavoritesRepository.currentDateFrom,
                    dateTo = FavoritesRepository.currentDateTo,
                    sort = FavoritesRepository.currentSort,
                )
            }
            "favorite_folder_updated" -> FavoritesRepository.reloadFavoriteFolders()
            "favorite_quota_updated" -> FavoritesRepository.reloadQuota()
        }
    }
}
