/*
 * Holds one card's activity record for kotlinx.serialization under snake_case keys; cardId is
 * required, while every other field falls back to null when its key is absent.
 */
package com.moengage.cards.core.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardActivityData(
    @SerialName("card_id")
    val cardId: String,
    @SerialName("show_count")
    val showCount: Long? = null,
    @SerialName("first_delivered")
    val firstDelivered: Long? = null,
    @SerialName("first_seen")
    val firstSeen: Long? = null,
    @SerialName("is_clicked")
    val isClicked: Boolean? = null,
)
