/*
 * Implements the remote side of the cards repository: each method hands its request to ApiManager
 * and passes the returned NetworkResponse straight to a ResponseParser, so callers only ever get a
 * NetworkResult. The parser is built once per instance from the SdkInstance logger and is shared
 * by all three calls. Nothing else is kept between calls, so they need no particular order.
 * Success or failure is decided by the parser, and only the card sync call parses a JSON body.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.SdkInstance

/**
 * The repository implementation class for remote data sources.
 */
internal class RemoteRepositoryImpl(
    private val apiManager: ApiManager,
    private val sdkInstance: SdkInstance
) : RemoteRepository {

    /**
     * One parser serves every call; it holds only the logger and its tag, so sharing it carries no
     * state from one request to the next.
     */
    private val responseParser = ResponseParser(sdkInstance.logger)

    /**
     * Sends a network request to sync cards.
     *
     * @return ResultSuccess with [SyncData] object wrapped in [ResultSuccess].
     * In case of network or parsing error, [ResultFailure] is returned.
     *
     * @see SyncData
     * @see ResultSuccess
     * @see ResultFailure
     * @see ResponseParser
     */
    override fun syncCards(syncRequest: SyncRequest): NetworkResult =
        responseParser.parseSyncResponse(apiManager.syncCards(syncRequest))

    /**
     * Sends a network request to sync deleted cards.
     *
     * @return ResultSuccess success with the object true wrapped in [ResultSuccess].
     * In case of network error, [ResultFailure] is returned.
     *
     * @see ResultSuccess
     * @see ResultFailure
     * @see ResponseParser
     */
    override fun syncDeletedCards(deleteRequest: DeleteRequest): NetworkResult =
        responseParser.parseDeleteResponse(apiManager.deleteCards(deleteRequest))

    /**
     * Sends a network request to sync stats.
     *
     * @return ResultSuccess success with the object true wrapped in [ResultSuccess].
     * In case of network error, [ResultFailure] is returned.
     *
     * @see StatsRequest
     * @see ResultSuccess
     * @see ResultFailure
     * @see ResponseParser
     */
    override fun syncStats(statsRequest: StatsRequest): NetworkResult =
        responseParser.parseStatsSyncResponse(apiManager.syncStats(statsRequest))
}
