/*
 * Loads one blog for its owner and exposes every piece of screen state as a read-only StateFlow
 * over a private mutable one. loadAll fetches the blog, decides ownership, and only for an owner
 * starts three independent loads for paid stats, admin marks and bans. Each edit launches its own
 * coroutine, raises its progress flag, calls the API, then either patches the cached blog or
 * writes a readable message. Price and promo failures go to their own error flows. Every other
 * failure shares the single error flow, which each operation that sets a progress flag clears on
 * start.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogModel

/**
 * Owner control plane for a blog: edits profile fields, default flags,
 * paid pricing, promo opt-in. Admin-applied moderation marks are read-only
 * here; blog bans can be listed and lifted.
 */
class BlogSettingsViewModel(
    private val blogId: String,
    private val currentUserId: String
) : ViewModel() {

    /**
     * Set as soon as blogGet succeeds and before the ownership check, so it holds data even when
     * forbidden ends up true.
     */
    private val _blog = MutableStateFlow<BlogModel?>(null)
    val blog: StateFlow<BlogModel?> = _blog.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _forbidden = MutableStateFlow(false)
    val forbidden: StateFlow<Boolean> = _forbidden.asStateFlow()

    /**
     * Set only when a load error message contains the not-found code; nothing here sets it back to
     * false.
     */
    private val _notFound = MutableStateFlow(false)
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()

    /**
     * Null means the stats request failed; 0 means it succeeded but the field was missing or not a
     * number.
     */
    private val _paidSubCount = MutableStateFlow<Long?>(null)
    val paidSubCount: StateFlow<Long?> = _paidSubCount.asStateFlow()

    /**
     * Amount in kopecks, 100 per ruble, exactly as the server returned it.
     */
    private val _paidRevenueKopecks = MutableStateFlow<Long?>(null)
    val paidRevenueKopecks: StateFlow<Long?> = _paidRevenueKopecks.asStateFlow()

    private val _adminMarks = MutableStateFlow<List<String>>(emptyList())
    val adminMarks: StateFlow<List<String>> = _adminMarks.asStateFlow()

    private val _bans = MutableStateFlow<List<BanRow>>(emptyList())
    val bans: StateFlow<List<BanRow>> = _bans.asStateFlow()

    // Per-operation progress flags.
    private val _profileSaving = MutableStateFlow(false)
    val profileSaving: StateFlow<Boolean> = _profileSaving.asStateFlow()

    private val _defaultsSaving = MutableStateFlow(false)
    val defaultsSaving: StateFlow<Boolean> = _defaultsSaving.asStateFlow()

    private val _priceSaving = MutableStateFlow(false)
    val priceSaving: StateFlow<Boolean> = _priceSaving.asStateFlow()

    private val _promoSaving = MutableStateFlow(false)
    val promoSaving: StateFlow<Boolean> = _promoSaving.asStateFlow()

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    private val _priceError = MutableStateFlow<String?>(null)
    val priceError: StateFlow<String?> = _priceError.asStateFlow()

    private val _promoError = MutableStateFlow<String?>(null)
    val promoError: StateFlow<String?> = _promoError.asStateFlow()

    private val _deleted = MutableStateFlow(false)
    val deleted: StateFlow<Boolean> = _deleted.asStateFlow()

    init {
        loadAll()
    }

    fun loadAll() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                val b = ApiEndpoints.blogGet(blogId)
                _blog.value = b
                // Owner either by id match or by the blog being listed among the user's own blogs.
                val isOwner = currentUserId.isNotEmpty() && b.ownerId == currentUserId
                // The mine-list request is made only when the id comparison fails; if that request
                // throws, the user is treated as not an owner.
                val isBlogOwner = isOwner ||
                    try { ApiEndpoints.blogListMine().any { it.id == blogId } } catch (_: Exception) { false }
                if (!isBlogOwner) {
                    _forbidden.value = true
                    // Returning from the launch still runs finally, so loading drops to false;
                    // stats, marks and bans stay at their initial values.
                    return@launch
                }
                _forbidden.value = false
                // Each of these starts its own coroutine, so they run concurrently, their failures
                // never reach the catch below, and loading turns false before they finish.
                loadPaidStats()
                loadAdminMarks()
                loadBans()
            } catch (e: Exception) {
                // The match is a case-insensitive substring check, so a message such as "HTTP 404
                // blog_not_found" still sets notFound.
                val msg = e.message ?: ""
                when {
                    msg.contains("BLOG_NOT_FOUND", ignoreCase = true) -> _notFound.value = true
                    msg.contains("BLOG_FORBIDDEN", ignoreCase = true) -> _forbidden.value = true
                    else -> _error.value = msg.ifEmpty { "Не удалось загрузить блог" }
                }
            } finally {
                _loading.value = false
            }
        }
    }

    private fun loadPaidStats() {
        viewModelScope.launch {
            try {
                val js = ApiEndpoints.blogPaidStatsForOwner(blogId)
                // A missing key or non-numeric value gives 0; any exception, such as a network
                // failure, gives null for both values.
                _paidSubCount.value = js["active_subscriber_count"]?.jsonPrimitive?.longOrNull ?: 0L
                _paidRevenueKopecks.value = js["total_revenue_kopecks_this_month"]?.jsonPrimitive?.longOrNull ?: 0L
            } catch (_: Exception) {
                _paidSubCount.value = null
                _paidRevenueKopecks.value = null
            }
        }
    }

    private fun loadAdminMarks() {
        viewModelScope.launch {
            try {
                _adminMarks.value = ApiEndpoints.contentMarksAdminGetBlog(blogId)
            } catch (_: Exception) {
                // A failed fetch shows no marks rather than an error.
                _adminMarks.value = emptyList()
            }
        }
    }

    /**
     * Public so the screen can refresh the list, for example after bans change elsewhere.
     */
    fun loadBans() {
        viewModelScope.launch {
            try {
                val js = ApiEndpoints.blogModListBans(blogId)
                val arr = js["bans"]?.jsonArray
                // A missing "bans" key yields an empty list; a row whose id or banned_user_id is
                // absent or empty is dropped, e.g. {"id":"","banned_user_id":"u1"} produces
                // nothing.
                _bans.value = arr?.mapNotNull {
                    val o = it.jsonObject
                    BanRow(
                        id = o["id"]?.jsonPrimitive?.contentOrNull?.takeIf { s -> s.isNotEmpty() }
                            ?: return@mapNotNull null,
                        bannedUserId = o["banned_user_id"]?.jsonPrimitive?.contentOrNull?.takeIf { s -> s.isNotEmpty() }
                            ?: return@mapNotNull null,
                        reason = o["reason"]?.jsonPrimitive?.contentOrNull,
                        expiresAt = o["expires_at"]?.jsonPrimitive?.contentOrNull,
                        createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull
                    )
                }.orEmpty()
            } catch (_: Exception) {
                _bans.value = emptyList()
            }
        }
    }

    fun saveProfile(
        name: String,
        description: String,
        avatarUrl: String,
        coverUrl: String
    ) {
        viewModelScope.launch {
            _profileSaving.value = true
            _error.value = null
            try {
                // The server's response replaces the cached blog wholesale. The name is sent
                // trimmed even if that leaves it empty; blank optional fields are sent as JSON
                // null.
                _blog.value = ApiEndpoints.blogUpdate(
                    blogId,
                    mapOf(
                        "name" to JsonPrimitive(name.trim()),
                        "description" to strOrNull(description),
                        "avatar_url" to strOrNull(avatarUrl),
                        "cover_url" to strOrNull(coverUrl)
                    )
                )
            } catch (e: Exception) {
                _error.value = humanError(e.message)
            } finally {
                _profileSaving.value = false
            }
        }
    }

    fun saveDefaults(
        commentsEnabled: Boolean,
        tocEnabled: Boolean,
        subscriberNotifications: Boolean
    ) {
        viewModelScope.launch {
            _defaultsSaving.value = true
            _error.value = null
            try {
                ApiEndpoints.blogSetDefaults(
                    blogId,
                    commentsEnabled,
                    tocEnabled,
                    subscriberNotifications
                )
                // The server call returns nothing used here, so the cache is patched locally; if
                // no blog was ever loaded it stays null.
                _blog.value = _blog.value?.copy(
                    defaultCommentsEnabled = commentsEnabled,
                    defaultTocEnabled = tocEnabled,
                    subscriberNotificationsFree = subscriberNotifications
                )
            } catch (e: Exception) {
                _error.value = humanError(e.message)
            } finally {
                _defaultsSaving.value = false
            }
        }
    }

    /** Price is given in rubles and sent to the server in kopecks. */
    fun savePaidPrice(priceRub: Long?) {
        viewModelScope.launch {
            _priceSaving.value = true
            _priceError.value = null
            try {
                // Rubles times 100, e.g. 150 becomes 15000; null passes through as null.
                val kopecks = priceRub?.let { it * 100L }
                ApiEndpoints.blogSetPaidPrice(blogId, kopecks)
                // The cached price is changed only after the API call returns without throwing.
                _blog.value = _blog.value?.copy(paidSubscriptionPriceKopecks = kopecks)
            } catch (e: Exception) {
                _priceError.value = humanError(e.message)
            } finally {
                _priceSaving.value = false
            }
        }
    }

    /**
     * The callback always runs in finally with true only when the API call succeeded, so callers
     * such as a toggle can revert on false.
     */
    fun setPromo(enabled: Boolean, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _promoSaving.value = true
            _promoError.value = null
            var ok = false
            try {
                ApiEndpoints.blogSetPromo(blogId, enabled)
                _blog.value = _blog.value?.copy(crossBlogPromoEnabled = enabled)
                ok = true
            } catch (e: Exception) {
                _promoError.value = humanError(e.message)
            } finally {
                _promoSaving.value = false
                onResult(ok)
            }
        }
    }

    fun deleteBlog() {
        viewModelScope.launch {
            _deleting.value = true
            _error.value = null
            try {
                ApiEndpoints.blogDelete(blogId)
                // Only ever set to true; it signals the screen that the blog is gone.
                _deleted.value = true
            } catch (e: Exception) {
                _error.value = humanError(e.message)
            } finally {
                _deleting.value = false
            }
        }
    }

    /**
     * Has no progress flag and does not clear the shared error first; on success every ban row for
     * that user is removed locally, with no reload.
     */
    fun unban(targetUserId: String) {
        viewModelScope.launch {
            try {
                ApiEndpoints.blogModUnban(blogId, targetUserId)
                _bans.value = _bans.value.filterNot { it.bannedUserId == targetUserId }
            } catch (e: Exception) {
                _error.value = humanError(e.message)
            }
        }
    }

    /**
     * Trims the input; "  " becomes JsonNull and " a " becomes "a".
     */
    private fun strOrNull(v: String): JsonElement {
        val t = v.trim()
        return if (t.isEmpty()) JsonNull else JsonPrimitive(t)
    }

    /**
     * Compares the whole message for equality, unlike loadAll's substring test. Null and empty
     * give a generic message; any unknown code is shown as is.
     */
    private fun humanError(code: String?): String = when (code) {
        null -> "Ошибка"
        "BLOG_PRICE_INVALID" -> "Цена указана неверно."
        "BLOG_PRICE_TOO_LOW" -> "Минимальная цена — 100 ₽."
        "PAID_NOT_ELIGIBLE" -> "Платная подписка доступна аккаунтам старше 30 дней и не менее чем с 10 личных сообщений за последние 30 дней."
        "PROMO_NOT_ELIGIBLE" -> "Промо недоступно: нужно ≥10 интересов блога и не быть в промо-бане."
        "PROMO_OVERLAP_INSUFFICIENT" -> "Промо недоступно: недостаточно пересечений с интересами целевой аудитории."
        "BLOG_NOT_FOUND" -> "Блог не найден."
        "BLOG_FORBIDDEN" -> "Доступ только владельцу блога."
        "AUTH_REQUIRED" -> "Требуется вход."
        "" -> "Ошибка"
        else -> code
    }

    /**
     * Timestamps are kept as the server's raw strings; only id and bannedUserId are guaranteed
     * non-empty by loadBans.
     */
    data class BanRow(
        val id: String,
        val bannedUserId: String,
        val reason: String?,
        val expiresAt: String?,
        val createdAt: String?
    )
}
