/*
 * Starts the Cards module once by registering as an app background listener. On each background
 * event, it passes the event to the card controller of every SDK instance, creating any controller
 * that is not yet cached.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger

/**
 * Initialises the Cards module and forwards app background events to the
 * card controller of every SDK instance.
 */
internal object CardModuleManager : AppBackgroundListenerInternal {

    private const val tag = "CardsCore_2.4.0_CardModuleManager"
    private val lock = Any()
    private var hasInitialised = false

    /**
     * starts the Card module
     */

    fun initialiseModule() {
        // This check skips the lock once initialisation is done; the check inside the lock stops
        // two concurrent first callers from both registering the listener.
        if (hasInitialised) return
        synchronized(lock) {
            if (hasInitialised) return

            Logger.print { "$tag initialiseModule() : Initialising Cards module" }

            LifecycleManager.addBackgroundListener(this)
            hasInitialised = true
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        // Getting the controller creates one for any instance that has none yet, so a background
        // event can be the point where a controller is first built.
        SdkInstanceManager.getAllInstances()
            .values.forEach { CardInstanceProvider.getControllerForInstance(it).onAppBackground(context) }
    }
}
