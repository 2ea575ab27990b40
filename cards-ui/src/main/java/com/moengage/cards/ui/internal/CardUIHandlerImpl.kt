/*
 * Registers the Cards UI module with the core SDK by naming it in the module list and attaching a
 * tracking-state observer to each SDK instance during setup.
 */
package com.moengage.cards.ui.internal

import androidx.annotation.Keep
import com.moengage.cards.ui.internal.observers.CardUiStateObserver
import com.moengage.core.LogLevel
import com.moengage.core.internal.cards.ui.CardUIHandler
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier

/**
 * Entry point of the Cards UI module for the core SDK.
 *
 * It reports the module info and, on setup, registers an observer for the tracking state
 * changes of the given Sdk instance.
 */
@Keep
internal class CardUIHandlerImpl : CardUIHandler {

    private val tag = "CardsUI_3.3.1_CardUIHandlerImpl"

    override fun getModuleInfo(): List<ModuleInfo> =
        listOf(ModuleInfo("cards-ui", "3.3.1"))

    override fun setup(sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag setup() : " }
            // A new CardUiStateObserver is created on each call, so every SDK instance gets its
            // own observer bound to it.
            Notifier.addSdkTrackingStateObserver(sdkInstance, CardUiStateObserver(sdkInstance))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag setup() : "
            }
        }
    }
}
