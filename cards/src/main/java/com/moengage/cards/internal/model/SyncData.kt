/*
 * Bundles one sync result: raw category JSON, optional interval settings, deleted campaign ids,
 * the card list and a flag for showing the all tab.
 */
package com.moengage.cards.internal.model

import org.json.JSONArray

internal data class SyncData(
    val categoriesList: JSONArray,
    val syncInterval: SyncInterval?,
    val deletedCampaigns: Set<String>,
    val cardList: List<CardData>,
    val shouldShowAllTab: Boolean
)
