/* Stand-in for the host SDK (not the real one): prints log lines to stdout. */
package com.moengage.core.internal.logger

import com.moengage.core.LogLevel

class Logger(private val instanceId: String) {

    fun log(logLevel: Int = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) =
        write(logLevel, instanceId, throwable, message)

    companion object {
        /** Lines above this level are dropped; the system property moe.log.level sets it. */
        var logLevel: Int = System.getProperty("moe.log.level")?.toIntOrNull() ?: LogLevel.INFO

        fun print(logLevel: Int = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) =
            write(logLevel, "-", throwable, message)

        private fun write(level: Int, instanceId: String, throwable: Throwable?, message: () -> String) {
            if (level > logLevel) return
            val name = arrayOf("", "E", "W", "I", "D").getOrElse(level) { "V" }
            println("MoE/$name [$instanceId] ${message()}")
            throwable?.printStackTrace(System.out)
        }
    }
}
