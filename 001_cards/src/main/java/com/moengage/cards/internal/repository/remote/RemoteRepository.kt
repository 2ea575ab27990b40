package com.moengage.cards.internal.repository.remote

import com.moengage.cards.internal.model.network.DeleteRequest
import com.moengage.cards.internal.model.network.DeleteResponse
import com.moengage.cards.internal.model.network.StatsRequest
import com.moengage.cards.internal.model.network.StatsResponse
import com.moengage.cards.internal.model.network.SyncRequest
import com.moengage.cards.internal.model.network.SyncResponse

/**
 * Each call returns a response object whose flag tells whether the request succeeded; failures are
 * not thrown.
 */
internal interface RemoteRepository {

    fun syncCards(syncRequest: SyncRequest): SyncResponse

    fun syncDeletedCards(deleteRequest: DeleteRequest): DeleteResponse

    fun syncStats(statsRequest: StatsRequest): StatsResponse
}
