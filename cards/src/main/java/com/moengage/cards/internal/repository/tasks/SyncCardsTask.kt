/*
 * Runs the card repository's syncCards with the SyncType given at construction, as a synchronous
 * task, and logs any exception instead of rethrowing it.
 */
package com.moengage.cards.internal.repository.tasks

import android.content.Context
import com.moengage.cards.internal.Injection
import com.moengage.cards.internal.model.SyncType
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger

/**
 * syncType is passed on unchanged, so a task instance always syncs with the same type.
 */
internal class SyncCardsTask(context: Context, private val syncType: SyncType) : SDKTask(context) {

    private val tag = "Cards_2.1.00_SyncCardsTask"

    override fun getTaskTag(): String {
        return "SYNC_CARDS_TASK"
    }

    override fun isSynchronous(): Boolean {
        return true
    }

    override fun execute(): TaskResult {
        try {
            Logger.v("$tag execute() : Will sync cards if required.")
            Injection.getRepository(context).syncCards(syncType)
            Logger.v("$tag execute() : Card sync complete.")
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        // No success flag is set here, so the base class's taskResult is returned as it stands.
        return taskResult
    }
}
