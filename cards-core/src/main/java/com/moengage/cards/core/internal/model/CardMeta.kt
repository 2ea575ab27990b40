/*
 * Carries a card's metadata together with its display control, a key/value metadata map and the
 * raw campaign JSON, all read-only once built.
 */
package com.moengage.cards.core.internal.model

import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.DisplayControl
import org.json.JSONObject

/**
 * Unlike CardEntity, id here is a val, and the timestamp field is named updatedTime.
 */
internal class CardMeta(
    val id: Long,
    val cardId: String,
    val category: String,
    val isPinned: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val displayControl: DisplayControl,
    val metaData: Map<String, Any>,
    val isNewCard: Boolean,
    val updatedTime: Long,
    val campaignPayload: JSONObject,
) {

    /**
     * The metaData map and the campaign JSON are printed whole.
     */
    override fun toString(): String {
        return "CardMeta(id=$id, cardId='$cardId', category='$category', " +
                "isPinned=$isPinned, campaignState=$campaignState, " +
                "deletionTime=$deletionTime, " +
                "displayControl=$displayControl, metaData=$metaData, " +
                "isNewCard=$isNewCard, updatedTime=$updatedTime, " +
                "campaignPayload=$campaignPayload)"
    }
}
