/*
 * Immutable snapshot of the global delay, the last show time and the current device time.
 */
package com.moengage.inapp.internal.model

internal class InAppGlobalState(
    val globalDelay: Long,
    val lastShowTime: Long,
    val currentDeviceTime: Long
) {

    override fun toString(): String =
        "InAppGlobalState(globalDelay=$globalDelay, lastShowTime=$lastShowTime, currentDeviceTime=$currentDeviceTime)"
}
