/*
 * Syncs card stats only when they are due. An Evaluator checks the repository's last stats sync
 * time, the user-activity sync interval and the current time in seconds. Only if it reports a sync
 * is required does the task persist and sync stats and mark its result successful.
 */
package com.moengage.cards.internal.repository.tasks

import android.content.Context
import com.moengage.cards.internal.Injection
import com.moengage.cards.internal.repository.Evaluator
import com.moengage.core.internal.executor.SDKTask
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils

internal class SyncStatsTask(context: Context) : SDKTask(context) {

    private val tag = "Cards_2.1.00_SyncStats"

    override fun getTaskTag(): String {
        return "SYNC_STATS_TASK"
    }

    override fun isSynchronous(): Boolean {
        return true
    }

    override fun execute(): TaskResult {
        try {
            val repository = Injection.getRepository(context)
            Logger.v("$tag execute() : Executing Task")
            val isStatSyncRequired = Evaluator()
                .isStatSyncRequired(
                    repository.lastStatsSyncTime,
                    repository.syncInterval.userActivity,
                    MoEUtils.currentSeconds()
                )

            // When no sync is due, the task returns early and leaves success unset.
            if (!isStatSyncRequired) {
                Logger.v("$tag syncCardStats() : Will not sync stats now")
                return taskResult
            }

            repository.persistAndSyncCardStats()
            // This line runs only after persistAndSyncCardStats returns without throwing; if that
            // call throws, this line is skipped and success is not set.
            taskResult.setIsSuccess(true)
            Logger.v("$tag execute() : Completed Execution")
        } catch (e: Exception) {
            Logger.e("$tag execute() : ", e)
        }
        return taskResult
    }
}
