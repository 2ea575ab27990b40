/*
 * Receives app-open and logout events and logs each one. It then forwards them to the
 * CardController singleton, which queues the matching background task through TaskManager.
 */
package com.moengage.cards.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.core.internal.cards.CardHandler
import com.moengage.core.internal.logger.Logger

/**
 * Entry point for external events related to cards.
 *
 */
@Keep
class CardHandlerImpl : CardHandler {

    private val tag = "Cards_2.1.00_CardHandlerImpl"

    override fun onAppOpen(context: Context) {
        Logger.v("$tag onAppOpen() : App coming to foreground");
        // This queues a card sync of type APP_OPEN and returns without waiting for it.
        CardController.getInstance().onAppOpen(context);
    }

    override fun onLogout(context: Context) {
        Logger.v("$tag onLogout() : on Logout");
        // This queues CardLogoutTask, which runs later on the task executor.
        CardController.getInstance().onLogout(context);
    }
}
