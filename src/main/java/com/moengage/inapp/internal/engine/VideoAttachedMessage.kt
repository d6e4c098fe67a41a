/*
 * Builds, when invoked, a log line for the video view attaching and starting playback.
 */
package com.moengage.inapp.internal.engine

internal class VideoAttachedMessage(private val helper: NudgesViewEngineHelper) : () -> String {
    override fun invoke(): String {
        return "${helper.tag} createVideoView(): view attached to window now playing video"
    }
}
