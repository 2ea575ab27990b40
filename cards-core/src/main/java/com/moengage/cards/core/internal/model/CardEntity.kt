/*
 * Holds one stored card as a flat record: its row id, card id, visibility, category, timing, raw
 * campaign JSON, pin and deletion flags, campaign state and priority.
 */
package com.moengage.cards.core.internal.model

import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.VisibilityStatus
import org.json.JSONObject

/**
 * Only id is a var, so it can be set after construction while every other field stays fixed.
 */
internal class CardEntity(
    var id: Long,
    val cardId: String,
    val visibilityStatus: VisibilityStatus,
    val category: String,
    val lastUpdatedTime: Long,
    val campaignPayload: JSONObject,
    val isPinned: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val isNewCard: Boolean,
    val isDeleted: Boolean,
    val priority: Int
) {
    /**
     * The output embeds the whole campaign JSON through its own toString.
     */
    override fun toString(): String {
        return "CardEntity(id=$id, cardId='$cardId', visibilityStatus=$visibilityStatus, " +
                "category='$category', lastUpdatedTime=$lastUpdatedTime, " +
                "campaignPayload=$campaignPayload, isPinned=$isPinned, " +
                "campaignState=$campaignState, deletionTime=$deletionTime, " +
                "isNewCard=$isNewCard, isDeleted=$isDeleted, priority=$priority)"
    }
}
