package com.moengage.cards.core.internal.model.network

import com.moengage.core.internal.model.network.BaseRequest
import kotlinx.serialization.json.JsonObject

/**
 * Request class for fetching the cards from the server
 */
class SyncRequest(
    baseRequest: BaseRequest,
    val requestId: String,
    val lastSyncTime: Long,
    val cardIdList: List<String>,
    val identifiers: JsonObject?,
) : BaseRequest(baseRequest)
