/*
 * Implements the remote repository by sending each request through ApiManager and turning the raw
 * network response into a typed result with ResponseParser. Each call is one request followed by
 * one parse, and a failure comes back as a result object rather than an exception.
 */
package com.moengage.cards.internal.repository.remote

import com.moengage.cards.internal.model.network.DeleteRequest
import com.moengage.cards.internal.model.network.DeleteResponse
import com.moengage.cards.internal.model.network.StatsRequest
import com.moengage.cards.internal.model.network.StatsResponse
import com.moengage.cards.internal.model.network.SyncRequest
import com.moengage.cards.internal.model.network.SyncResponse

internal class RemoteRepositoryImpl(private val apiManager: ApiManager) : RemoteRepository {

    /**
     * One parser is shared by all three calls; its only state is its log tag.
     */
    private val responseParser = ResponseParser()

    override fun syncCards(syncRequest: SyncRequest): SyncResponse {
        return responseParser.parseSyncResponse(apiManager.syncCards(syncRequest))
    }

    override fun syncDeletedCards(deleteRequest: DeleteRequest): DeleteResponse {
        return responseParser.parseDeleteResponse(apiManager.deleteCards(deleteRequest))
    }

    override fun syncStats(statsRequest: StatsRequest): StatsResponse {
        return responseParser.parseStatsSyncResponse(apiManager.syncStats(statsRequest))
    }
}
