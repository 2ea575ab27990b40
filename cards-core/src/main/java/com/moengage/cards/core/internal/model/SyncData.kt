/*
 * Groups one sync result: categories, optional intervals, deleted campaign ids, card payloads and
 * the all-tab flag.
 */
package com.moengage.cards.core.internal.model

import org.json.JSONArray

internal class SyncData(
    val categoriesList: JSONArray,
    val syncInterval: SyncInterval?,
    val deletedCampaigns: Set<String>,
    val cardList: List<CardPayload>,
    val shouldShowAllTab: Boolean
)
