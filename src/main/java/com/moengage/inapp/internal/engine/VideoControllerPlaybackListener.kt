/*
 * Keeps a video's play and pause buttons in step with playback. Each callback checks the view's
 * actual playing state and shows only the matching button.
 */
package com.moengage.inapp.internal.engine

import android.view.View
import android.widget.ImageView
import com.moengage.inapp.internal.listeners.VideoPlaybackListener
import com.moengage.inapp.internal.widgets.MoEVideoView

internal class VideoControllerPlaybackListener(
    private val videoView: MoEVideoView,
    private val playButton: ImageView,
    private val pauseButton: ImageView
) : VideoPlaybackListener {

    override fun onStart() {
        // Ignores a start callback while the view is not actually playing, which leaves the
        // buttons unchanged.
        if (!videoView.isPlaying) {
            return
        }
        playButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
    }

    override fun onPause() {
        // Likewise ignores a pause callback while the video is still playing.
        if (videoView.isPlaying) {
            return
        }
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }
}
