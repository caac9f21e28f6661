/*
 * One decoded feed entry that wraps a post and can mark it as promotional.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedItemModel(
    val post: BlogPostModel,
    @SerialName("is_promo") val isPromo: Boolean = false,
    @SerialName("promo_label") val promoLabel: String? = null,
)
