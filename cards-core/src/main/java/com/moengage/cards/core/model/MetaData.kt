/*
 * Only isPinned and deletionTime are var, so pinning and deletion time change in place. The
 * CampaignState reference never changes, but its own fields can. A JSONObject payload is kept
 * alongside a map of metadata values.
 */
package com.moengage.cards.core.model

import org.json.JSONObject

class MetaData(
    var isPinned: Boolean,
    val campaignState: CampaignState,
    var deletionTime: Long,
    val displayControl: DisplayControl,
    val metaData: Map<String, Any>,
    val isNewCard: Boolean,
    val updatedTime: Long,
    val campaignPayload: JSONObject
) {
    override fun toString(): String {
        return "MetaData(isPinned=$isPinned, campaignState=$campaignState, deletionTime=$deletionTime, displayControl=$displayControl, metaData=$metaData, isNewCard=$isNewCard, updatedTime=$updatedTime, campaignPayload=$campaignPayload)"
    }
}
