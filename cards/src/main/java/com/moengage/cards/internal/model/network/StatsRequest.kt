/*
 * Builds a BaseRequest from an existing base request and adds a request id plus the stats payload
 * as a JSON array.
 */
package com.moengage.cards.internal.model.network

import com.moengage.core.internal.model.BaseRequest
import org.json.JSONArray

internal data class StatsRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val payloadJson: JSONArray,
) : BaseRequest(baseRequest)
