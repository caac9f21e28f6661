/*
 * Keeps the current user's permissions per organization in memory and answers repeat reads for
 * five minutes before fetching them from the server again. getMyPerms checks the map under the
 * mutex, fetches outside the lock on a miss, then stores the list with its fetch time. has builds
 * on that list and asks the server only when the key is absent. invalidate drops one
 * organization's entry or all of them, so the next read fetches again.
 */
package ru.calneria.app.ui.business.roles

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Простой in-memory TTL-кеш прав пользователя, TTL = 5 мин.
 */
object RoleCache {

    /**
     * 300000 ms: an entry stored at ts=1000 is served until now reaches 300999.
     */
    private const val TTL_MS = 5 * 60 * 1000L

    private data class Entry(val perms: List<UserPerm>, val ts: Long)

    private val cache = LinkedHashMap<String, Entry>()
    private val mutex = Mutex()

    /** Список прав текущего пользователя в [orgId]. Кеширован. */
    suspend fun getMyPerms(orgId: String): List<UserPerm> {
        /**
         * The lock is released before the network call, so two callers that miss at once may both
         * fetch, and the later store wins.
         */
        mutex.withLock {
            val now = System.currentTimeMillis()
            val e = cache[orgId]
            if (e != null && (now - e.ts) < TTL_MS) return e.perms
        }
        val r = fetchMyPerms(orgId) ?: return emptyList()
        mutex.withLock {
            cache[orgId] = Entry(r, System.currentTimeMillis())
        }
        return r
    }

    /** Проверка конкретного permission key. */
    suspend fun has(orgId: String, permission: String): Boolean {
        val mine = getMyPerms(orgId)
        // A key found in the local list answers true with no server call.
        if (mine.any { it.key == permission }) return true
        // fallback на сервер
        return try {
            val r = TransportManager.api.permissionsHas(orgId, permission)
            // Only a has value whose content reads "true" grants the permission; a missing field
            // or any thrown error gives false.
            r["has"]?.jsonPrimitive?.contentOrNull == "true"
        } catch (e: Exception) {
            false
        }
    }

    /** Сброс кеша: целиком при null, иначе только для [orgId]. */
    fun invalidate(orgId: String? = null) {
        if (orgId == null) cache.clear() else cache.remove(orgId)
    }

    private suspend fun fetchMyPerms(orgId: String): List<UserPerm>? {
        val r = try {
            TransportManager.api.permissionsMy(orgId)
        } catch (e: Exception) {
            // A failed request gives null, which getMyPerms answers as no rights without caching it.
            return null
        }
        return try {
            val arr: JsonArray = r["permissions"]?.jsonArray ?: JsonArray(emptyList())
            arr.mapNotNull { el ->
                val obj = el.jsonObject
                // Elements without a key are dropped; scope defaults to org and sourceRoleId to an
                // empty string.
                UserPerm(
                    key = obj["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                    scope = obj["scope"]?.jsonPrimitive?.contentOrNull ?: "org",
                    sourceRoleId = obj["source_role_id"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        } catch (e: Exception) {
            // A parse failure yields a non-null empty list, which getMyPerms caches for the full
            // TTL.
            emptyList()
        }
    }
}
