/*
 * Saves one card's state through the repository's updateCardState, passing the card id and its
 * metadata's campaign state, pinned flag and deletion time. Unlike the other card tasks here, it
 * reports itself as asynchronous.
 */
package com.moengage.cards.internal.repository.tasks

import android.content.Context
import com.moengage.cards.internal.Injection
import com.moengage.cards.model.Card
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger

/**
 * The Card is held from construction, but its metadata is read when execute runs, so any changes
 * made before then are the ones written.
 */
internal class UpdateStateTask(context: Context, private val card: Card) : SDKTask(context) {

    private val tag = "Cards_2.1.00_UpdateStateTask"

    override fun isSynchronous(): Boolean {
        return false
    }

    override fun getTaskTag(): String {
        return "UPDATE_CAMPAIGN_STATE_TASK"
    }

    override fun execute(): TaskResult {
        try {
            Logger.v("$tag execute() : Executing task")
            Injection.getRepository(context).updateCardState(
                card.cardId, card.metaData.campaignState,
                card.metaData.isPinned, card.metaData.deletionTime
            )
            Logger.v("$tag execute() : Completed execution")
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        return taskResult
    }
}
