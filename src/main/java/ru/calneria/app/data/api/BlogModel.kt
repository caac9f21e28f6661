package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Блог. Только id обязателен; цена платной подписки — в копейках, null — подписка бесплатна.
 */
@Serializable
data class BlogModel(
    val id: String,
    val name: String = "",
    val description: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("owner_id") val ownerId: String = "",
    @SerialName("subscriber_count") val subscriberCount: Long = 0,
    @SerialName("paid_subscription_price_kopecks") val paidSubscriptionPriceKopecks: Long? = null,
    @SerialName("author_admin_marks") val authorAdminMarks: List<String> = emptyList(),
    @SerialName("topic_ids") val topicIds: List<Int>? = null,
    @SerialName("default_comments_enabled") val defaultCommentsEnabled: Boolean = true,
    @SerialName("default_toc_enabled") val defaultTocEnabled: Boolean = false,
    @SerialName("subscriber_notifications_free") val subscriberNotificationsFree: Boolean = true,
    @SerialName("cross_blog_promo_enabled") val crossBlogPromoEnabled: Boolean = false,
)
