/*
 * Keeps each chat/user permission set for 60 s and refetches on a miss or expiry; the invalidate
 * calls drop entries so the next lookup refetches.
 */
package ru.calneria.app.data

import kotlinx.coroutines.CancellationException
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Simple in-memory cache of paired-chat permissions per (chatId, userId).
 * TTL 60s. Returns empty set if request fails.
 */
object PermissionsCache {
    private const val TTL_MS = 60_000L

    private data class Entry(val permissions: Set<String>, val loadedAt: Long)

    private val cache = mutableMapOf<Pair<String, String>, Entry>()

    suspend fun hasPermission(chatId: String, userId: String, key: String): Boolean =
        listPermissions(chatId, userId).contains(key)

    suspend fun listPermissions(chatId: String, userId: String): Set<String> {
        if (chatId.isBlank() || userId.isBlank()) return emptySet()
        val now = System.currentTimeMillis()
        val key = chatId to userId
        /**
         * The lock guards only map access, not the fetch, so concurrent misses may each fetch and
         * the last write wins.
         */
        synchronized(cache) {
            val e = cache[key]
            // Example: loaded at 10_000 ms, a call at 69_999 hits, and one at 70_000 refetches.
            if (e != null && now - e.loadedAt < TTL_MS) return e.permissions
        }
        val permissions = try {
            ApiEndpoints.chatParticipantPermissions(chatId, userId).permissions.toSet()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures yield an empty set, cached like a real result, so every key is denied
            // until expiry.
            emptySet()
        }
        synchronized(cache) { cache[key] = Entry(permissions, System.currentTimeMillis()) }
        return permissions
    }

    fun invalidate(chatId: String, userId: String) {
        synchronized(cache) { cache.remove(chatId to userId) }
    }

    fun invalidateAll() {
        synchronized(cache) { cache.clear() }
    }
}
