/*
 * Listens for SDK tracking-state changes and, when the SDK is de-initialised, drops the cards UI
 * instance held for this SDK instance's id. onStateChange filters for the de-initialised state. It
 * then either calls deInitialise on the calling thread or hands it to the SDK's task handler,
 * depending on the notification's async flag. Both methods catch every Throwable and only log it,
 * so a failure never propagates back to whoever delivered the state change.
 */
package com.moengage.cards.ui.internal.observers

import com.moengage.cards.ui.internal.CardUiInstanceProvider
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver

/**
 * Bound to one SdkInstance, whose logger, task handler and instance id every call here uses.
 */
internal class CardUiStateObserver(
    private val sdkInstance: SdkInstance
) : SdkTrackingStateObserver {

    private val tag = "CardsUI_3.3.1_CardUiStateObserver"

    /**
     * Every state other than SDK_DE_INITIALISED is ignored, so nothing beyond the entry log
     * happens for it.
     */
    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : " }
            if (data.state == SdkTrackingState.SDK_DE_INITIALISED) {
                val taskType = TaskType.SUBMIT_RUNNABLE
                val taskData: TaskData = TaskData.EmptyTaskData()
                // When async handling is not requested, removal finishes before onStateChange
                // returns, so the UI instance is already gone once the notification completes.
                if (!data.shouldHandleAsync) {
                    deInitialise()
                } else {
                    // Runs the de-initialisation on the SDK's task handler as per the task type
                    when (taskType) {
                        TaskType.SUBMIT_JOB -> {
                            val jobData = taskData as TaskData.JobTaskData
                            val job = Job(jobData.jobTag, jobData.isSingleInstanceJob) {
                                deInitialise()
                            }
                            sdkInstance.taskHandler.submit(job)
                        }
                        TaskType.SUBMIT_RUNNABLE -> {
                            sdkInstance.taskHandler.submitRunnable {
                                deInitialise()
                            }
                        }
                        TaskType.EXECUTE_JOB -> {
                            val jobData = taskData as TaskData.JobTaskData
                            val job = Job(jobData.jobTag, jobData.isSingleInstanceJob) {
                                deInitialise()
                            }
                            sdkInstance.taskHandler.execute(job)
                        }
                        TaskType.EXECUTE_RUNNABLE -> {
                            sdkInstance.taskHandler.executeRunnable {
                                deInitialise()
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }

    /**
     * Removes this SDK instance's entry from CardUiInstanceProvider by instance id. It may run on
     * the notifying thread or on a task handler thread, depending on which path onStateChange
     * took.
     */
    private fun deInitialise() {
        try {
            sdkInstance.logger.log {
                "$tag deInitialise(): "
            }
            CardUiInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deInitialise() : " }
        }
    }
}
