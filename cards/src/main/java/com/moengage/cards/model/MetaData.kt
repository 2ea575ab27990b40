/*
 * Pairs display controls with campaign state, extra metadata and the raw JSON payload; only
 * isPinned and deletionTime can change.
 */
package com.moengage.cards.model

import org.json.JSONObject

data class MetaData(
    var isPinned: Boolean,
    val campaignState: CampaignState,
    var deletionTime: Long,
    val displayControl: DisplayControl,
    val metaData: Map<String, Any>,
    val isNewCard: Boolean,
    val updatedTime: Long,
    val campaignPayload: JSONObject
)
