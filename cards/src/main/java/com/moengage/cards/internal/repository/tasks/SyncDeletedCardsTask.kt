/*
 * Runs the card repository's persistAndSyncDeletedCards as a synchronous task, logging any
 * exception instead of rethrowing it. The logout task runs the same step before clearing data.
 */
package com.moengage.cards.internal.repository.tasks

import android.content.Context
import com.moengage.cards.internal.Injection
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger

internal class SyncDeletedCardsTask(context: Context) : SDKTask(context) {

    private val tag = "Cards_2.1.00_SyncDeletedCards"

    override fun isSynchronous(): Boolean {
        return true
    }

    override fun getTaskTag(): String {
        return "SYNC_DELETED_CARDS_TASK"
    }

    override fun execute(): TaskResult {
        try {
            Logger.v("$tag execute() : Executing task")
            Injection.getRepository(context).persistAndSyncDeletedCards()
            Logger.v("$tag execute() : Completed execution")
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        // Success is never set here, so the inherited taskResult is returned unchanged.
        return taskResult
    }
}
