/*
 * Reacts to app state changes: when the app moves to the foreground, it fetches the cards
 * controller for this SDK instance and calls onAppOpen with the stored context. Every other state
 * is ignored, and any Throwable is caught and logged at error level rather than passed back to the
 * notifier.
 */
package com.moengage.cards.core.internal.observers

import android.content.Context
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver

/**
 * Observes Application state change and perform actions accordingly.
 *
 */
internal class CardAppStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver {

    private val tag = "CardsCore_3.2.2_CardAppStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }

            // Only ON_FOREGROUND triggers work; the empty else branch keeps the when exhaustive
            // for the other states.
            when (data.state) {
                AppState.ON_FOREGROUND -> {
                    CardInstanceProvider.getControllerForInstance(sdkInstance)
                        .onAppOpen(context)
                }
                else -> {}
            }
        } catch (e: Throwable) {
            // Catching Throwable keeps a failure in the cards controller from escaping into the
            // caller that dispatches state changes.
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onStateChange() : " }
        }
    }
}
