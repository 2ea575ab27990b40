/* Stand-in for the host SDK (not the real one): jobs run in order on one background thread. */
package com.moengage.core.internal.executor

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class Job(val jobTag: String, val isSynchronous: Boolean, val runnable: () -> Unit)

enum class ExecutorServiceType { UNRESTRICTED_POOL_SIZE, RESTRICTED_POOL_SIZE, SCHEDULED_POOL }

fun getThreadFactoryForInstance(name: String, sdkInstance: SdkInstance): ThreadFactory {
    val count = AtomicInteger()
    return ThreadFactory { runnable ->
        Thread(runnable, "$name-${sdkInstance.instanceMeta.instanceId}-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}

class TaskHandler(private val sdkInstance: SdkInstance) {
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
        getThreadFactoryForInstance("TaskHandler", sdkInstance)
    )

    private fun run(tag: String, block: () -> Unit): Runnable = Runnable {
        try {
            block()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "TaskHandler $tag failed" }
        }
    }

    fun execute(job: Job) = executor.execute(run(job.jobTag, job.runnable))

    fun submit(job: Job) = executor.submit(run(job.jobTag, job.runnable))

    fun executeRunnable(block: () -> Unit) = executor.execute(run("runnable", block))

    fun submitRunnable(block: () -> Unit) = executor.submit(run("runnable", block))

    /**
     * Waits until every queued job, and any job those queue, has run.
     */
    fun awaitIdle(timeoutSeconds: Long = 30) {
        do {
            executor.submit {}.get(timeoutSeconds, TimeUnit.SECONDS)
        } while (executor.queue.isNotEmpty() || executor.activeCount > 0)
    }
}
