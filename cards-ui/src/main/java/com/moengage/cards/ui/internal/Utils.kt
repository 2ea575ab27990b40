/*
 * Helpers for the cards screen: one formats a card timestamp with the configured date pattern, and
 * one builds the list of category tabs, optionally led by an "All" entry.
 */
package com.moengage.cards.ui.internal

import android.content.Context
import com.moengage.cards.core.MoECardHelper
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TAG = "CardsUI_3.3.1_Utils"

internal fun getTime(sdkInstance: SdkInstance, time: Long): String {
    return try {
        val dateFormatter = SimpleDateFormat(
            sdkInstance.initConfig.cardConfig.cardsDateFormat, Locale.getDefault()
        )
        dateFormatter.format(Date(time))
    } catch (e: Exception) {
        Logger.print(LogLevel.ERROR, e) {
            "$TAG getTime()"
        }
        val dateFormatter = SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault())
        dateFormatter.format(Date(time))
    }
}

internal fun getCategoriesForInstance(context: Context, sdkInstance: SdkInstance): List<String> {
    val categories =
        MoECardHelper.getCardCategories(context, sdkInstance.instanceMeta.instanceId)
    val shouldShowAllTab = MoECardHelper.isAllCategoryEnabled(context, sdkInstance.instanceMeta.instanceId)

    if (shouldShowAllTab) {
        // "All" always comes first, ahead of the categories in the order returned; for example,
        // [A, B] becomes [All, A, B].
        val listWithAll = mutableListOf("All")
        listWithAll.addAll(categories)
        return listWithAll.toList()
    }
    return categories
}
