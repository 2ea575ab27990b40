/*
 * Builds JSON request bodies for the cards sync, delete and stats endpoints and posts each one
 * through a single private helper. Each public method maps its request object into a serializable
 * payload, encodes it with the default JSON serializer, and passes the endpoint path and body to
 * post. post resolves the path against the SDK instance's base URI and runs the request through
 * the supplied interceptor handlers. Any exception while building the payload, serializing it or
 * sending the request is logged at error level and becomes a ResponseFailure, so callers get a
 * response object rather than an exception.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.CardActivityData
import com.moengage.cards.core.internal.model.StatsPayload
import com.moengage.cards.core.internal.model.network.DeleteCardsData
import com.moengage.cards.core.internal.model.network.DeleteCardsPayload
import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncCardsPayload
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.InterceptorRequestHandler
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.RestUtils
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import kotlinx.serialization.builtins.ListSerializer
import java.util.Locale

/**
 * Relative paths that post appends with appendEncodedPath, which does not encode them again, so
 * they must already be valid URI path text.
 */
private const val SYNC_CARDS = "v1/cards/get"
private const val DELETE_CARDS = "v1/cards/user/delete"
private const val SYNC_USER_ACTIVITY = "v1/cards/user"

internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: List<InterceptorRequestHandler>
) {

    private val tag = "CardsCore_2.4.0_ApiManager"

    private val json = getDefaultJsonSerializer()

    /**
     * Has no catch of its own, so anything thrown while building or executing the request reaches
     * the catch block of the public method that called it.
     */
    private fun post(path: String, body: String): NetworkResponse {
        val uri = RestUtils.getBaseUriBuilder(sdkInstance).appendEncodedPath(path).build()
        return RestClient(RequestBuilder(uri).addBody(body).build(), interceptorRequestHandlers).executeRequest()
    }

    fun syncCards(syncRequest: SyncRequest): NetworkResponse {
        try {
            // Body sent to the sync endpoint: last sync time, previously synced card ids, request
            // id, one lowercased platform, unique id, default query params and user identifiers.
            val requestBody = SyncCardsPayload(
                lastUpdatedTime = syncRequest.lastSyncTime,
                prevSyncCardIds = syncRequest.cardIdList.toMutableList(),
                requestId = syncRequest.requestId,
                platforms = listOf(syncRequest.platform.lowercase(Locale.ROOT)),
                uniqueId = syncRequest.uniqueId,
                queryParams = syncRequest.defaultParams,
                identifiers = syncRequest.identifiers
            )
            return post(SYNC_CARDS, json.encodeToString(SyncCardsPayload.serializer(), requestBody))
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncCards() : " }
        }
        // Reached only when the try block threw; -1 is outside the range of HTTP status codes, so
        // this result cannot match any status the server returns.
        return ResponseFailure(-1, "")
    }

    fun deleteCards(deleteRequest: DeleteRequest): NetworkResponse {
        try {
            val requestBody = DeleteCardsPayload(
                requestId = deleteRequest.requestId,
                data = listOf(DeleteCardsData(listOf(deleteRequest.uniqueId), deleteRequest.cardIds.toList())),
                queryParams = deleteRequest.defaultParams
            )
            return post(DELETE_CARDS, json.encodeToString(DeleteCardsPayload.serializer(), requestBody))
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deleteCards() : " }
        }
        return ResponseFailure(-1, "")
    }

    fun syncStats(statsRequest: StatsRequest): NetworkResponse {
        try {
            val body = StatsPayload(
                requestId = statsRequest.requestId,
                uniqueId = statsRequest.uniqueId,
                data = json.decodeFromString(
                    ListSerializer(CardActivityData.serializer()),
                    statsRequest.payloadJson.toString()
                ),
                queryParams = statsRequest.defaultParams
            )
            return post(SYNC_USER_ACTIVITY, json.encodeToString(StatsPayload.serializer(), body))
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncStats() : " }
        }
        return ResponseFailure(-1, "")
    }
}
