package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.internal.model.NetworkResult

/**
 * Each call returns a result whose type tells whether the request succeeded; failures are
 * not thrown.
 */
internal interface RemoteRepository {

    fun syncCards(syncRequest: SyncRequest): NetworkResult

    fun syncDeletedCards(deleteRequest: DeleteRequest): NetworkResult

    fun syncStats(statsRequest: StatsRequest): NetworkResult
}
