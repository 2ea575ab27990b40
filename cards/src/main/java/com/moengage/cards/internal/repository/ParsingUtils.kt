/*
 * Converts a card's campaign state and its sync-interval settings to and from JSONObject. Each
 * pair uses the same key constants, so the output of a ...ToJson function can be read back by the
 * matching ...FromJson. It also supplies the default intervals. The two readers fail differently:
 * campaignStateFromJson treats null as a never-seen card but throws if a present object lacks any
 * key, while syncIntervalFromJson logs any failure and returns null.
 */
package com.moengage.cards.internal.repository

import com.moengage.cards.internal.model.SyncInterval
import com.moengage.cards.model.CampaignState
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

/**
 * These are the JSON keys for each sync trigger's interval, shared by syncIntervalToJson and
 * syncIntervalFromJson.
 */
internal const val APP_OPEN_SYNC = "app_open"
internal const val APP_INBOX_SYNC = "app_inbox"
internal const val PULL_TO_REFRESH_SYNC = "pull_to_refresh"
internal const val USER_ACTIVITY_SYNC = "user_activity"


/**
 * Default values: 45 * 60 = 2700 and 5 * 60 = 300. With Evaluator.isCardSyncRequired's test
 * lastSyncTime + interval < currentTime, an interval of 0 makes a sync due as soon as currentTime
 * passes lastSyncTime.
 */
internal const val APP_OPEN_SYNC_INTERVAL: Long = 45 * 60
internal const val APP_INBOX_SYNC_INTERVAL: Long = 5 * 60
internal const val PULL_TO_REFRESH_INTERVAL: Long = 5
internal const val USER_ACTIVITY_SYNC_INTERVAL: Long = 0

/**
 * These keys are private to this file, so stored state can only be read and written through the
 * two campaign-state functions below.
 */
private const val FIRST_RECEIVED = "firstReceived"
private const val FIRST_SEEN = "firstSeen"
private const val LOCAL_SHOW_COUNT = "localShowCount"
private const val TOTAL_SHOW_COUNT = "totalShowCount"
private const val IS_CLICKED = "isClicked"

internal fun campaignStateFromJson(stateJson: JSONObject?): CampaignState {
    return when (stateJson) {
        // With no stored state, the two timestamps are set to -1 and both counts to 0.
        null -> CampaignState(
            firstReceived = -1,
            firstSeen = -1,
            totalShowCount = 0,
            localShowCount = 0,
            isClicked = false
        )
        else -> CampaignState(
            firstReceived = stateJson.getLong(FIRST_RECEIVED),
            firstSeen = stateJson.getLong(FIRST_SEEN),
            totalShowCount = stateJson.getLong(TOTAL_SHOW_COUNT),
            localShowCount = stateJson.getLong(LOCAL_SHOW_COUNT),
            isClicked = stateJson.getBoolean(IS_CLICKED)
        )

    }
}

/**
 * JSONObject keys are unordered, so the order of these puts does not matter for reading the state
 * back.
 */
internal fun campaignStateToJson(campaignState: CampaignState): JSONObject {
    return JSONObject().put(LOCAL_SHOW_COUNT, campaignState.localShowCount)
        .put(IS_CLICKED, campaignState.isClicked)
        .put(FIRST_RECEIVED, campaignState.firstReceived)
        .put(FIRST_SEEN, campaignState.firstSeen)
        .put(TOTAL_SHOW_COUNT, campaignState.totalShowCount)
}

internal fun syncIntervalToJson(syncInterval: SyncInterval): JSONObject {
    return JSONObject()
        .put(APP_OPEN_SYNC, syncInterval.appOpen)
        .put(APP_INBOX_SYNC, syncInterval.appInbox)
        .put(PULL_TO_REFRESH_SYNC, syncInterval.pullToRefresh)
        .put(USER_ACTIVITY_SYNC, syncInterval.userActivity)
}

/**
 * The caller must handle null, which means a key was missing or held a value that is not a long.
 */
internal fun syncIntervalFromJson(syncJson: JSONObject): SyncInterval? {
    try {
        return SyncInterval(
            appInbox = syncJson.getLong(APP_INBOX_SYNC),
            appOpen = syncJson.getLong(APP_OPEN_SYNC),
            pullToRefresh = syncJson.getLong(PULL_TO_REFRESH_SYNC),
            userActivity = syncJson.getLong(USER_ACTIVITY_SYNC)
        )
    } catch (e: Exception) {
        Logger.e("ParsingUtils syncIntervalFromJson() : ", e)
    }
    return null
}

/**
 * This is the fallback set built from the constants above, for use when no valid stored interval
 * exists.
 */
internal fun defaultSyncInterval(): SyncInterval {
    return SyncInterval(
        appInbox = APP_INBOX_SYNC_INTERVAL,
        appOpen = APP_OPEN_SYNC_INTERVAL,
        pullToRefresh = PULL_TO_REFRESH_INTERVAL,
        userActivity = USER_ACTIVITY_SYNC_INTERVAL
    )
}
