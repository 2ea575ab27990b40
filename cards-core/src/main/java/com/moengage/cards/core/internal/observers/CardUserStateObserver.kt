package com.moengage.cards.core.internal.observers

import android.content.Context
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver

/**
 * This class observes the different state changes for the User
 *
 * @param context: app context
 * @param sdkInstance: SDK instance for which the observer is added
 */
internal class CardUserStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : UserStateObserver {

    private val tag = "CardsCore_2.4.0_CardUserStateObserver"

    /**
     * Triggers an immediate card sync when the user's unique id or identity is set or updated.
     *
     * On LOGOUT_STARTED, notifies the controller of the logout.
     *
     * @param data: General model class for changes in the user state, can hold different kind of data objects
     * based on the State
     */
    override fun onStateChange(data: UserStateData) {
        // Any failure is caught and logged here so an error in cards handling never propagates
        // into the core user state notifier.
        try {
            sdkInstance.logger.log {
                "$tag onStateChange() : $data"
            }
            when (data.state) {
                State.LOGOUT_STARTED -> {
                    // Logout is forwarded to the controller for this instance only, so other SDK
                    // instances keep their card state.
                    CardInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                }

                State.USER_UNIQUE_ID_SET,
                State.USER_IDENTITY_SET,
                State.USER_IDENTITY_UPDATED -> {
                    // An identity change makes cached cards stale, so the sync is immediate rather
                    // than waiting for the next periodic or session sync.
                    CardInstanceProvider.getControllerForInstance(sdkInstance).syncCards(
                        context = context,
                        syncType = SyncType.IMMEDIATE,
                        listener = CardInstanceProvider.getCacheForInstance(sdkInstance).syncCompleteListener,
                        data = data
                    )
                }

                else -> {
                    /* Do Nothing */
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }
}
