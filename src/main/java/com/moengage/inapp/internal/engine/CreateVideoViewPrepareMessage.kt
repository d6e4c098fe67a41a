/*
 * Builds, when invoked, a log line with a prepared video player's position, size and aspect ratio.
 */
package com.moengage.inapp.internal.engine

import android.media.MediaPlayer

internal class CreateVideoViewPrepareMessage(
    private val helper: NudgesViewEngineHelper,
    private val mediaPlayer: MediaPlayer
) : () -> String {
    override fun invoke(): String {
        // Float division: 1920 by 1080 gives about 1.78, while a zero height yields Infinity or
        // NaN rather than an exception.
        return "${helper.tag} createVideoView(): onPrepareListener(): currentPosition= ${mediaPlayer.currentPosition} videoHeight= ${mediaPlayer.videoHeight} videoWidth= ${mediaPlayer.videoWidth} aspectRatio= ${mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight}"
    }
}
