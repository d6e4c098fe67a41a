/*
 * Builds, when invoked, a log line reporting that a resizeable nudge's display size change
 * started, with the size passed in.
 */
package com.moengage.inapp.internal.engine

import com.moengage.inapp.internal.model.enums.DisplaySize

internal class DisplaySizeChangeStartMessage(
    private val helper: NudgesViewEngineHelper,
    private val currentDisplaySize: DisplaySize
) : () -> String {
    override fun invoke(): String {
        return "${helper.tag} handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeStart(): currentDisplaySize: $currentDisplaySize"
    }
}
