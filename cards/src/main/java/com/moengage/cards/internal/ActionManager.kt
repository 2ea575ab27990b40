package com.moengage.cards.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.moe.pushlibrary.activities.MoEActivity
import com.moengage.cards.MoECardHelper
import com.moengage.cards.model.Card
import com.moengage.cards.model.action.Action
import com.moengage.cards.model.action.NavigationAction
import com.moengage.cards.model.enums.ActionType
import com.moengage.cards.model.enums.NavigationType
import com.moengage.core.internal.logger.Logger

/**
 * ActionManager
 * <p>
 * This class will process the actions, that are to be performed, at the action occurrence.
 * <p>
 * This class will handle Navigation actions (screen name, deeplink and rich landing).
 */
class ActionManager {
    private val tag = "Cards_2.1.00_ActionManager"

    /**
     * Callback when an action on the card is performed.
     *
     * @param activity   the parent activity.
     * @param actionList the list of required actions on the click of card.
     * @param card       the card object.
     * @param widgetId   the id of the clicked widget.
     */
    fun onActionPerformed(activity: Activity, actionList: List<Action>, card: Card, widgetId: Int = -1) {

        try {
            // The click is tracked before any action runs, so it is recorded even when an action
            // later fails or is handled by the app.
            MoECardHelper.getInstance().trackCardClicked(activity, card, widgetId)
            for (action in actionList) {
                executeAction(activity, action, card)
            }
        } catch (e: Exception) {
            // Any failure while tracking or executing stops the remaining actions in the list; the
            // error is only logged, never rethrown to the caller.
            Logger.e("$tag onActionPerformed() : ", e)
        }
    }

    /**
     * This function will execute the provided actionObject.
     *
     * @param activity the parent activity
     * @param action   the action object.
     */
    private fun executeAction(activity: Activity, action: Action, card: Card) {
        val actionType = action.actionType

        // Only NAVIGATE actions are executed here; every other action type is ignored without
        // logging.
        when (actionType) {
            ActionType.NAVIGATE -> navigationAction(activity, action, card)
            else -> {
            }
        }
    }

    /**
     * Process navigation media.
     *
     * @param activity the parent activity.
     * @param action   the action carried by the card.
     */
    private fun navigationAction(activity: Activity, action: Action, card: Card) {
        if (action !is NavigationAction) {
            Logger.v("$tag navigationAction() : Action is not of type navigation. Aborting.")
            return
        }
        Logger.v("$tag navigationAction() : Navigation $action")
        // An empty value cannot form a deeplink, landing URL or class name, so nothing is started.
        if (action.value.isEmpty()) {
            Logger.v("$tag navigationAction() : Navigation url cannot be empty. Aborting")
            return
        }

        // The client listener sees the action first; returning true means the app handled it and
        // no intent is built or launched.
        if (MoECardHelper.getInstance().cardListener.onCardClick(card, action)) {
            Logger.v("$tag navigationAction() : Navigation action handled by the client app, Will not execute the action.")
            return
        }

        var redirectIntent: Intent? = null
        when (action.navigationType) {

            NavigationType.DEEPLINK -> redirectIntent = Intent(Intent.ACTION_VIEW, buildUriFromString(action))
            NavigationType.RICHLANDING -> {
                redirectIntent = Intent(activity, MoEActivity::class.java)
                redirectIntent.putExtra("gcm_webUrl", buildUriFromString(action).toString())
            }
            NavigationType.SCREENNAME -> {
                // For SCREENNAME the value is a fully qualified activity class name; Class.forName
                // throws if it is absent, which onActionPerformed catches and logs.
                redirectIntent = Intent(activity, Class.forName(action.value))
                val extras = Bundle()
                if (!action.kvPair.isEmpty()) {
                    for ((key, value) in action.kvPair) {
                        // Every kvPair value is stored as its string form, so the target screen
                        // reads all extras with getString.
                        extras.putString(key, value.toString())
                    }
                    if (!extras.isEmpty)
                        redirectIntent.putExtras(extras)
                }
            }
            else -> {
            }
        }

        // If the navigation type matched none of the branches, the intent is still null at this
        // point.
        activity.startActivity(redirectIntent)
    }

    private fun buildUriFromString(action: NavigationAction): Uri {
        val urlString = action.value
        val uri = Uri.parse(urlString)
        if (action.kvPair.isNullOrEmpty()) {
            return uri
        }
        val uriBuilder = uri.buildUpon()
        for ((key, value) in action.kvPair) {
            uriBuilder.appendQueryParameter(key, value.toString())
        }
        return uriBuilder.build()
    }
}
