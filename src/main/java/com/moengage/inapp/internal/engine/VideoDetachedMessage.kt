/*
 * Builds, when invoked, a log line for the video view detaching and pausing playback.
 */
package com.moengage.inapp.internal.engine

internal class VideoDetachedMessage(private val helper: NudgesViewEngineHelper) : () -> String {
    override fun invoke(): String {
        return "${helper.tag} createVideoView(): view detached from window now pausing video"
    }
}
