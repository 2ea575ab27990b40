/*
 * Turns NetworkResponse values from the cards endpoints into NetworkResult values. A sync response
 * is read from JSON into a SyncData, and its card array is handed on to CardParser. For delete and
 * stats responses only the success or failure type is mapped, and their body is never read. Any
 * Exception thrown while parsing a sync body is logged and becomes ResultFailure.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.SyncData
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.internal.repository.syncIntervalFromJson
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.utils.jsonArrayToStringSet
import org.json.JSONObject

/**
 * Key of the object that wraps every field read below; a sync body without it fails the whole
 * parse.
 */
private const val DATA = "data"

/**
 * This key and the sync interval, deleted id and card keys below are read with getJSONArray or
 * getJSONObject, which throw if the key is missing, so the result becomes ResultFailure.
 */
private const val CARD_CATEGORIES = "card_categories"

private const val SYNC_INTERVAL = "sync_intervals"

private const val DELETED_CARD_IDS = "deleted_card_ids"

/**
 * Read with optBoolean, so a missing key means false and never fails the parse.
 */
private const val SHOW_ALL_TAB = "show_all_tab"

private const val CARDS = "cards"

/**
 * Parses network responses.
 * Returns Result for different methods
 *
 * @see ResultSuccess
 * @see ResultFailure
 * @see SyncData
 */
internal class ResponseParser(private val logger: Logger) {

    /**
     * Prefixed to each log line this class writes.
     */
    private val tag = "CardsCore_2.4.0_ResponseParser"

    /**
     * Parses sync network request, returns Result
     * the success type of Result is SyncData|ResultSuccess<SyncData>
     * In case of success, the return type is ResultSuccess<SyncData> else ResultFailure
     */
    fun parseSyncResponse(response: NetworkResponse): NetworkResult = try {
        // A failed network response skips parsing and maps straight to ResultFailure.
        when (response) {
            is ResponseFailure -> ResultFailure()
            is ResponseSuccess -> {
                // Malformed response text throws JSONException here, which the catch below turns
                // into a failure.
                val jsonResponse = JSONObject(response.data)
                val data = jsonResponse.getJSONObject(DATA)
                // A new CardParser is made for each sync call and shares this parser's logger.
                val cardParser = CardParser(logger)
                ResultSuccess(
                    SyncData(
                        categoriesList = data.getJSONArray(CARD_CATEGORIES),
                        syncInterval = syncIntervalFromJson(data.getJSONObject(SYNC_INTERVAL)),
                        deletedCampaigns = jsonArrayToStringSet(
                            data.getJSONArray(
                                DELETED_CARD_IDS
                            )
                        ),
                        cardList = data.getJSONArray(CARDS)
                            .let { cardParser.cardDataFromResponse(it) },
                        shouldShowAllTab = data.optBoolean(SHOW_ALL_TAB, false)
                    )
                )
            }
        }
    } catch (exception: Exception) {
        // Logs the exception under the tag and then returns failure, so a payload that is partly
        // bad never yields a partial SyncData.
        logger.log(LogLevel.ERROR, exception) {
            "$tag parseSyncResponse() : "
        }
        ResultFailure()
    }

    /**
     * Parses delete network response, returns Result
     *
     * In case of success, the return type is ResultSuccess<Boolean> else ResultFailure
     */
    fun parseDeleteResponse(response: NetworkResponse): NetworkResult = when (response) {
        is ResponseSuccess -> ResultSuccess(true)
        is ResponseFailure -> ResultFailure()
    }

    /**
     * Parses stats sync network response, returns Result
     *
     * In case of success, the return type is ResultSuccess<Boolean> else ResultFailure
     */
    fun parseStatsSyncResponse(response: NetworkResponse): NetworkResult = when (response) {
        is ResponseSuccess -> ResultSuccess(true)
        is ResponseFailure -> ResultFailure()
    }
}
