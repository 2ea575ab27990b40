package com.moengage.cards.internal.repository.remote

import com.moengage.cards.internal.model.network.DeleteRequest
import com.moengage.cards.internal.model.network.StatsRequest
import com.moengage.cards.internal.model.network.SyncRequest
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.Response
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.utils.ApiUtility
import com.moengage.core.internal.utils.JsonBuilder
import com.moengage.core.internal.utils.RestUtils
import java.util.Locale
import org.json.JSONArray

/**
 * Paths are appended encoded onto the base URI, so they must not start with a slash.
 */
private const val SYNC_CARDS = "v1/cards/get"
private const val DELETE_CARDS = "v1/cards/user/delete"
private const val SYNC_USER_ACTIVITY = "v1/cards/user"

private const val UNIQUE_ID = "unique_id"
private const val REQUEST_ID = "request_id"
private const val PLATFORMS = "platforms"
private const val PREVIOUS_SYNC_CARDS = "prev_sync_card_ids"
private const val LAST_UPDATED_TIME = "last_updated_time"
private const val CARD_IDS = "card_ids"
private const val UNIQUE_IDS = "unique_ids"
private const val DATA = "data"

internal class ApiManager {

    private val tag = "Cards_2.1.00_ApiManager"

    fun syncCards(syncRequest: SyncRequest): Response? {
        try {
            val builder = RestUtils.getBaseUriBuilder().appendEncodedPath(SYNC_CARDS)
            val requestBuilder = RestUtils.getBaseRequestBuilder(
                builder.build(),
                RequestBuilder.RequestType.POST, syncRequest.appId
            )
            // Body sent to the sync endpoint: last sync time, previously synced card ids, request
            // id, one lowercased platform, unique id and default query params.
            val requestBody = JsonBuilder().putLong(
                LAST_UPDATED_TIME,
                syncRequest.lastSyncTime
            ).putJsonArray(PREVIOUS_SYNC_CARDS, ApiUtility.listToJsonArray(syncRequest.cardIdList))
                .putString(REQUEST_ID, syncRequest.requestId)
                .putJsonArray(PLATFORMS, JSONArray().put(syncRequest.platform.lowercase(Locale.getDefault())))
                .putString(UNIQUE_ID, syncRequest.uniqueId)
                .putJsonObject("query_params", syncRequest.defaultParams.build()).build()
            requestBuilder.addBody(requestBody)
            val client = RestClient(requestBuilder.build())
            // Returns the raw response without checking its status; ResponseParser decides whether
            // the call succeeded.
            return client.executeRequest()
        } catch (e: Exception) {
            Logger.e("$tag syncCards() : ", e)
        }
        return null
    }

    fun deleteCards(deleteRequest: DeleteRequest): Response? {
        try {
            val builder = RestUtils.getBaseUriBuilder().appendEncodedPath(DELETE_CARDS)
            val requestBuilder = RestUtils.getBaseRequestBuilder(
                builder.build(),
                RequestBuilder.RequestType.POST, deleteRequest.appId
            )
            // Deletion is sent as a one-element "data" array that pairs this user's unique id with
            // every card id to delete.
            val requestBody = JsonBuilder()
                .putString(REQUEST_ID, deleteRequest.requestId)
                .putJsonArray(
                    DATA, JSONArray().put(
                        JsonBuilder().putJsonArray(
                            UNIQUE_IDS,
                            JSONArray().put(deleteRequest.uniqueId)
                        ).putJsonArray(CARD_IDS, ApiUtility.setToJsonArray(deleteRequest.cardIds))
                            .build()
                    )
                )
                .putJsonObject("query_params", deleteRequest.defaultParams.build())
                .build()
            requestBuilder.addBody(requestBody)
            val client = RestClient(requestBuilder.build())
            return client.executeRequest()
        } catch (e: Exception) {
            Logger.e("$tag deleteCards() : ", e)
        }
        return null
    }

    fun syncStats(statsRequest: StatsRequest): Response? {
        try {
            val builder = RestUtils.getBaseUriBuilder().appendEncodedPath(SYNC_USER_ACTIVITY)
            val requestBuilder = RestUtils.getBaseRequestBuilder(
                builder.build(),
                RequestBuilder.RequestType.POST, statsRequest.appId
            )
            // Stats body: request id, unique id, default query params and the caller's payload
            // array under "data".
            val body = JsonBuilder()
                .putString(REQUEST_ID, statsRequest.requestId)
                .putString(UNIQUE_ID, statsRequest.uniqueId)
                .putJsonObject("query_params", statsRequest.baseRequest.defaultParams.build())
                .putJsonArray(DATA, statsRequest.payloadJson)
                .build()
            requestBuilder.addBody(body)
            val client = RestClient(requestBuilder.build())
            return client.executeRequest()
        } catch (e: Exception) {
            Logger.e("$tag syncStats() : ", e)
        }
        return null
    }
}
