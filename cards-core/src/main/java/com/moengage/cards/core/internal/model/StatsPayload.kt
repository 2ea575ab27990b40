package com.moengage.cards.core.internal.model

import com.moengage.campaigns.core.model.Identifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Data class representing the payload for card activity statistics synchronized with the backend.
 *
 * @property requestId Unique identifier for the request.
 * @property uniqueId Unique identifier for the Payload.
 * @property identifiers Optional identifiers for the user or session.
 * @property data List of card activity data to be sent to the backend.
 * @property queryParams Query parameters associated with the request.
 */
@Serializable
internal data class StatsPayload(
    @SerialName("request_id") val requestId: String,
    @SerialName("unique_id") val uniqueId: String,
    @SerialName("identifiers") val identifiers: Identifiers?=null,
    @SerialName("data") val data: List<CardActivityData>,
    @SerialName("query_params") val queryParams: JsonObject
)
