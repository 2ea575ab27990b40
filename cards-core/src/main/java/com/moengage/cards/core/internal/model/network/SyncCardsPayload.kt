/*
 * Request body for a card sync, serialized to JSON with kotlinx.serialization under the snake_case
 * key each SerialName gives.
 */
package com.moengage.cards.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * osType and identifiers default to null, so callers may omit them; unless the Json instance
 * encodes defaults, a property left at its default is not written to the JSON.
 */
@Serializable
internal data class SyncCardsPayload(
    @SerialName("last_updated_time")
    val lastUpdatedTime: Long,
    @SerialName("prev_sync_card_ids")
    val prevSyncCardIds: MutableList<String>,
    @SerialName("request_id")
    val requestId: String,
    @SerialName("platforms")
    val platforms: List<String>,
    @SerialName("unique_id")
    val uniqueId: String,
    @SerialName("query_params")
    val queryParams: JsonObject,
    @SerialName("moe_os_type")
    val osType: String? = null,
    @SerialName("identifiers")
    val identifiers: JsonObject? = null
)
