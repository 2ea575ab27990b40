/*
 * Turns raw network responses into typed sync, delete and stats results. Only HTTP 200 counts as
 * success, and a null response or any other code gives a result built with false. A sync body must
 * be JSON with a data object that holds the categories, sync intervals, deleted card ids and
 * cards, while show_all_tab may be left out. Any exception while parsing a sync body is logged and
 * also gives a false result.
 */
package com.moengage.cards.internal.repository.remote

import com.moengage.cards.internal.model.SyncData
import com.moengage.cards.internal.model.network.DeleteResponse
import com.moengage.cards.internal.model.network.StatsResponse
import com.moengage.cards.internal.model.network.SyncResponse
import com.moengage.cards.internal.repository.CardParser
import com.moengage.cards.internal.repository.local.DEFAULT_SHOW_ALL_TAB_STATE
import com.moengage.cards.internal.repository.syncIntervalFromJson
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.rest.Response
import com.moengage.core.internal.utils.ApiUtility
import org.json.JSONObject

private const val DATA = "data"
private const val CARD_CATEGORIES = "card_categories"
private const val SYNC_INTERVAL = "sync_intervals"
private const val DELETED_CARD_IDS = "deleted_card_ids"
private const val SHOW_ALL_TAB = "show_all_tab"
private const val CARDS = "cards"

internal class ResponseParser {
    private val tag = "Cards_2.1.00_ResponseParser"

    fun parseSyncResponse(response: Response?): SyncResponse {
        try {
            if (response != null && response.responseCode == 200) {
                if (response.responseBody.isNullOrEmpty()) {
                    return SyncResponse(false)
                }
                val data = JSONObject(response.responseBody)
                // getJSONObject and getJSONArray throw when a key is missing, so a missing
                // required field goes to the catch and returns SyncResponse(false).
                val dataObject = data.getJSONObject(DATA)
                val cardParser = CardParser()
                return SyncResponse(
                    true,
                    SyncData(
                        dataObject.getJSONArray(CARD_CATEGORIES),
                        syncIntervalFromJson(dataObject.getJSONObject(SYNC_INTERVAL)),
                        ApiUtility.jsonArrayToStringSet(
                            dataObject.getJSONArray(DELETED_CARD_IDS)
                        ),
                        cardParser.cardDataListFromResponse(
                            dataObject.getJSONArray(CARDS)
                        ), dataObject.optBoolean(SHOW_ALL_TAB, DEFAULT_SHOW_ALL_TAB_STATE)
                    )
                )
            }
        } catch (e: Exception) {
            Logger.e("$tag parseSyncResponse() : ", e)
        }
        // Reached for a null response, for a code other than 200, or after a caught exception.
        return SyncResponse(false)
    }

    fun parseDeleteResponse(response: Response?): DeleteResponse {
        if (response == null) {
            return DeleteResponse(false)
        }
        // Delete success depends only on the status code; the body is never read.
        return if (response.responseCode == 200) {
            DeleteResponse(true)
        } else {
            DeleteResponse(false)
        }
    }

    fun parseStatsSyncResponse(response: Response?): StatsResponse {
        if (response == null) {
            return StatsResponse(false)
        }
        // As with delete, only the status code decides the result.
        return if (response.responseCode == 200) {
            StatsResponse(true)
        } else {
            StatsResponse(false)
        }
    }
}
