/*
 * Converts CampaignState and SyncInterval objects to and from JSONObject using fixed key names,
 * and supplies the default SyncInterval. Each pair of converters shares the same key constants, so
 * JSON written by a "ToJson" function can be read back by the matching "FromJson" function. The
 * two readers handle bad input differently: campaignStateFromJson lets JSONException escape, while
 * syncIntervalFromJson logs the error and returns null.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.model.CampaignState
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

private const val TAG = "CardsCore_2.4.0_ParsingUtils"

private const val LOCAL_SHOW_COUNT = "localShowCount"
private const val IS_CLICKED = "isClicked"
private const val FIRST_SEEN = "firstSeen"
private const val FIRST_RECEIVED = "firstReceived"
private const val TOTAL_SHOW_COUNT = "totalShowCount"

internal fun campaignStateFromJson(stateJson: JSONObject?): CampaignState {
    // A null object yields a default state instead of an exception. A non-null object must hold
    // all five keys, or getLong/getBoolean throws JSONException, which is not caught here.
    stateJson ?: return CampaignState(0, false, -1, -1, 0)
    return CampaignState(
        localShowCount = stateJson.getLong(LOCAL_SHOW_COUNT),
        isClicked = stateJson.getBoolean(IS_CLICKED),
        firstReceived = stateJson.getLong(FIRST_RECEIVED),
        firstSeen = stateJson.getLong(FIRST_SEEN),
        totalShowCount = stateJson.getLong(TOTAL_SHOW_COUNT)
    )
}

@Suppress("MaxLineLength")
internal fun campaignStateToJson(campaignState: CampaignState): JSONObject {
    // The key names match exactly what campaignStateFromJson reads.
    return JSONObject()
        .put(LOCAL_SHOW_COUNT, campaignState.localShowCount)
        .put(IS_CLICKED, campaignState.isClicked)
        .put(FIRST_RECEIVED, campaignState.firstReceived)
        .put(FIRST_SEEN, campaignState.firstSeen)
        .put(TOTAL_SHOW_COUNT, campaignState.totalShowCount)
}

/**
 * These keys are shared by syncIntervalToJson and syncIntervalFromJson.
 */
private const val APP_OPEN_SYNC = "app_open"
private const val APP_INBOX_SYNC = "app_inbox"
private const val PULL_TO_REFRESH_SYNC = "pull_to_refresh"
private const val USER_ACTIVITY_SYNC = "user_activity"
private const val IMMEDIATE_SYNC = "immediate"

internal fun syncIntervalToJson(syncInterval: SyncInterval): JSONObject {
    return JSONObject()
        .put(APP_OPEN_SYNC, syncInterval.appOpen)
        .put(APP_INBOX_SYNC, syncInterval.appInbox)
        .put(PULL_TO_REFRESH_SYNC, syncInterval.pullToRefresh)
        .put(USER_ACTIVITY_SYNC, syncInterval.userActivity)
        .put(IMMEDIATE_SYNC, syncInterval.immediate)
}

internal fun syncIntervalFromJson(syncJson: JSONObject): SyncInterval? {
    try {
        return SyncInterval(
            appOpen = syncJson.getLong(APP_OPEN_SYNC),
            appInbox = syncJson.getLong(APP_INBOX_SYNC),
            pullToRefresh = syncJson.getLong(PULL_TO_REFRESH_SYNC),
            userActivity = syncJson.getLong(USER_ACTIVITY_SYNC),
            immediate = syncJson.optLong(IMMEDIATE_SYNC, 0L),
        )
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) { "$TAG syncIntervalFromJson() : " }
        // The static Logger.print is used because no instance logger is passed in. Callers must
        // handle the null result.
        return null
    }
}

private const val APP_OPEN_SYNC_INTERVAL = 2700L
private const val APP_INBOX_SYNC_INTERVAL = 300L
private const val PULL_TO_REFRESH_INTERVAL = 5L

/**
 * With an interval of 0, Evaluator.isStatSyncRequired(lastSyncTime, 0, currentTime) is true
 * whenever currentTime is later than lastSyncTime.
 */
private const val USER_ACTIVITY_SYNC_INTERVAL = 0L
private const val IMMEDIATE_SYNC_INTERVAL = 0L

/**
 * Builds a new SyncInterval from the private default constants on each call.
 */
internal fun defaultSyncInterval() = SyncInterval(
    appOpen = APP_OPEN_SYNC_INTERVAL,
    appInbox = APP_INBOX_SYNC_INTERVAL,
    pullToRefresh = PULL_TO_REFRESH_INTERVAL,
    userActivity = USER_ACTIVITY_SYNC_INTERVAL,
    immediate = IMMEDIATE_SYNC_INTERVAL
)
