/*
 * Runs on logout as a synchronous task. It asks the card repository to persist and sync deleted
 * cards and card stats. It then clears stored card data and the helper singleton's deleted,
 * app-session and inbox-session card collections.
 */
package com.moengage.cards.internal.repository.tasks

import android.content.Context
import com.moengage.cards.MoECardHelper
import com.moengage.cards.internal.Injection
import com.moengage.cards.internal.repository.CardRepository
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger

internal class CardLogoutTask(context: Context) : SDKTask(context) {

    private val tag = "Cards_2.1.00_LogoutTask"

    override fun isSynchronous(): Boolean {
        return true
    }

    override fun getTaskTag(): String {
        return "CARD_LOGOUT_TASK"
    }

    override fun execute(): TaskResult {
        try {
            Logger.v("$tag execute() : Will sync and clear data")
            val repository: CardRepository = Injection.getRepository(context)
            // Both syncs run before clearData, so deleted cards and stats go out while the stored
            // data still exists.
            repository.persistAndSyncDeletedCards()
            repository.persistAndSyncCardStats()
            Injection.getRepository(context).clearData()
            MoECardHelper.getInstance().deletedCards.clear()
            MoECardHelper.getInstance().clearAppSessionCards()
            MoECardHelper.getInstance().inboxSessionCards.clear()
            Logger.v("$tag execute() : Logout Complete.")
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        return taskResult
    }
}
