/*
 * Builds the setOnKeyListener() log line with the event's action and the separately passed
 * keyCode.
 */
package com.moengage.inapp.internal.engine

import android.view.KeyEvent

internal class SetOnKeyListenerKeyEventLog(
    private val event: KeyEvent,
    private val keyCode: Int,
) : () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : action: ${event.action} keyCode: $keyCode"
}
