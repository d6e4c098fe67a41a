package com.moengage.inapp.internal.engine

import android.view.KeyEvent
import kotlin.jvm.internal.Lambda

/**
 * event.action is read only when invoke runs, while keyCode is fixed at construction.
 */
internal class SetOnKeyListenerKeyEventLog(
    private val event: KeyEvent,
    private val keyCode: Int,
) : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG setOnKeyListener() : action: ${event.action} keyCode: $keyCode"
}
