/*
 * Holds one lazily created StatsLogger shared by all callers, such as the HTML engine when it
 * records asset download failures.
 */
package com.moengage.inapp.internal

internal object InAppDelegator {

    private var statsLogger: StatsLogger? = null

    /**
     * Double-checked locking singleton.
     */
    fun getStatsLoggerForInstance(): StatsLogger {
        if (statsLogger == null) {
            synchronized(InAppDelegator::class.java) {
                if (statsLogger == null) {
                    statsLogger = StatsLogger()
                }
            }
        }
        return statsLogger!!
    }
}
