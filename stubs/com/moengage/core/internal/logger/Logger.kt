/*
 * Stand-in for the maker's core SDK's logger, written from this library's calls. Each line goes to
 * System.out as "<LEVEL> [<instance>] <message>", followed by the throwable's stack trace if any.
 */
package com.moengage.core.internal.logger

import com.moengage.core.LogLevel

/**
 * The logger of one SDK instance.
 */
public class Logger(private val instanceTag: String) {

    public fun log(level: LogLevel = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) {
        write(instanceTag, level, throwable, message)
    }

    public fun log(logLevel: Int, throwable: Throwable? = null, message: () -> String) {
        log(levelOf(logLevel), throwable, message)
    }

    /**
     * The same as the Int overload, for callers that name the level `priority`.
     */
    public fun log(priority: Int?, throwable: Throwable? = null, message: () -> String) {
        log(levelOf(priority ?: DEBUG), throwable, message)
    }

    public companion object {
        public const val ERROR: Int = 1
        public const val INFO: Int = 3
        public const val DEBUG: Int = 4

        public fun print(level: LogLevel = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) {
            write("core", level, throwable, message)
        }

        public fun print(logLevel: Int, throwable: Throwable? = null, message: () -> String) {
            print(levelOf(logLevel), throwable, message)
        }

        private fun levelOf(level: Int): LogLevel = LogLevel.entries[level.coerceIn(0, LogLevel.entries.size - 1)]

        private fun write(tag: String, level: LogLevel, throwable: Throwable?, message: () -> String) {
            if (level == LogLevel.NO_LOG) return
            val text = try {
                message()
            } catch (t: Throwable) {
                "(message failed: $t)"
            }
            val line = "${level.name} [$tag] $text" + (throwable?.let { "\n" + it.stackTraceToString() } ?: "")
            synchronized(System.out) { System.out.println(line) }
        }
    }
}

/**
 * Logs at the default level; the member [Logger.log] takes precedence wherever both apply.
 */
public fun Logger.log(message: () -> String) {
    log(LogLevel.DEBUG, null, message)
}
