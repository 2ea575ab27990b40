/*
 * Carries out the actions attached to a clicked card: it records the click, then runs each action
 * in list order. Only navigation is handled. The app's registered click listener first gets a
 * chance to consume the click. Otherwise the handler builds an Intent for an activity class, a
 * deep link or a rich landing page in MoEActivity and starts it from the passed Activity.
 */
package com.moengage.cards.ui.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.moe.pushlibrary.activities.MoEActivity
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.action.Action
import com.moengage.cards.core.model.action.NavigationAction
import com.moengage.cards.core.model.enums.ActionType
import com.moengage.cards.core.model.enums.NavigationType
import com.moengage.cards.ui.model.ClickData
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

internal class ActionHandler(private val sdkInstance: SdkInstance) {

    private val tag = "CardsUI_3.3.1_ActionHandler"


    fun onActionPerformed(
        activity: Activity,
        actionList: List<Action>,
        card: Card,
        widgetId: Int = -1
    ) {
        // One try block wraps the whole loop, so an exception in any action is logged and stops
        // the actions after it. For example, Class.forName fails for an unknown screen name.
        try {
            MoECardHelper.cardClicked(activity, card, widgetId)
            actionList.forEach {
                executeAction(activity, it, card)
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onActionPerformed() : "
            }
        }
    }

    private fun executeAction(activity: Activity, action: Action, card: Card) {
        // Action types other than NAVIGATE are ignored.
        when (action.actionType) {
            ActionType.NAVIGATE -> navigationAction(activity, action, card)
        }
    }

    private fun navigationAction(activity: Activity, action: Action, card: Card) {
        if (action !is NavigationAction) {
            sdkInstance.logger.log {
                "$tag navigationAction() : Action is not of type navigation. Aborting."
            }
            return
        }

        sdkInstance.logger.log {
            "$tag navigationAction() : Navigation $action"
        }

        if (action.value.isEmpty()) {
            sdkInstance.logger.log(LogLevel.ERROR) {
                "$tag navigationAction() : url cannot be empty. Aborting"
            }
            return
        }

        val callbackObject = ClickData(
            CoreUtils.accountMetaForInstance(sdkInstance),
            card, action
        )
        val listener =
            CardUiInstanceProvider.getCacheForInstance(sdkInstance).clickListener

        // Only an explicit true from the listener consumes the click; a missing listener or a
        // false result continues to the default navigation.
        if (listener?.onCardClick(callbackObject) == true) {
            sdkInstance.logger.log {
                "$tag navigationAction() : Action handled by the client app, Will not execute the action."
            }
            return
        }

        val intent = when (action.navigationType) {
            NavigationType.SCREENNAME -> {
                // For this type, value is taken as a fully qualified activity class name.
                Intent(activity, Class.forName(action.value)).apply {
                    val bundle = Bundle()
                    if (action.kvPair.isNotEmpty()) {
                        action.kvPair.iterator().forEach {
                            // Every kvPair value is stored as its toString() form, so the target
                            // activity reads all extras as strings.
                            bundle.putString(it.key, it.value.toString())
                        }
                        if (!bundle.isEmpty)
                            this.putExtras(bundle)
                    }
                }
            }
            NavigationType.DEEPLINK -> Intent(
                Intent.ACTION_VIEW,
                CoreUtils.buildEncodedDeepLinkUriFromString(
                    action.value, action.kvPair
                )
            )
            NavigationType.RICHLANDING -> {
                val appContext = activity.applicationContext
                if (!CoreUtils.canUseWebView(appContext)) {
                    sdkInstance.logger.log {
                        "$tag navigationAction() : WebView disabled."
                    }
                    // A null intent means nothing is started below.
                    null
                } else
                    Intent(activity, MoEActivity::class.java).also {
                        // The page address travels in the gcm_webUrl extra, with kvPair appended
                        // as query parameters by buildUriFromString.
                        it.putExtra("gcm_webUrl", buildUriFromString(action).toString())
                    }
            }
        }
        intent?.let { activity.startActivity(it) }
    }

    private fun buildUriFromString(action: NavigationAction): Uri {
        val uri = Uri.parse(action.value)
        // With no kvPair the parsed value is returned unchanged. Otherwise each pair is appended
        // in map order, so a value without a query and kvPair {a: 1, b: "x"} gains ?a=1&b=x.
        if (action.kvPair.isNullOrEmpty()) {
            return uri
        }
        val uriBuilder = uri.buildUpon()
        action.kvPair.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value.toString())
        }
        return uriBuilder.build()
    }
}
