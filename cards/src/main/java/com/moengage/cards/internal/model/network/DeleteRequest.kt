/*
 * Builds a BaseRequest from an existing base request and adds the set of card ids to delete plus a
 * request id.
 */
package com.moengage.cards.internal.model.network

import com.moengage.core.internal.model.BaseRequest

internal data class DeleteRequest(
    val baseRequest: BaseRequest,
    val cardIds: Set<String>,
    val requestId: String
) : BaseRequest(baseRequest)
