/*
 * Extends VideoView so that playback resumes where it was paused. `pause` records the position and
 * `start` seeks back to it before playing. The player state tracks the last start or pause, and
 * `onMediaPlayerReady` uses it to either begin playback or keep the video paused. Each start and
 * pause is also reported to the optional playback listener.
 */
package com.moengage.inapp.internal.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.widget.VideoView
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.listeners.VideoPlaybackListener

@SuppressLint("ViewConstructor")
internal class MoEVideoView(private val sdkInstance: SdkInstance, context: Context) :
    VideoView(context) {
    private val tag = "${MODULE_TAG}MoEVideoView"

    private var videoPlaybackListener: VideoPlaybackListener? = null
    /**
     * Holds the position in milliseconds, as returned by VideoView. It is updated only by `pause`
     * and `resetCurrentPosition`.
     */
    private var currentPosition = 0
    private var videoPlayerState = VideoPlayerState.NONE
    var isMute = true

    override fun start() {
        sdkInstance.logger.log(message = { "$tag start(): currentPosition: $currentPosition" })

        // Seeking first makes playback resume from the saved position. For example, if the video
        // was paused at 4500 ms, `start` seeks to 4500 and plays from there.
        seekTo(currentPosition)
        super.start()
        videoPlayerState = VideoPlayerState.STARTED
        videoPlaybackListener?.onStart()
    }

    override fun pause() {
        super.pause()
        sdkInstance.logger.log(
            message = { "$tag pause(): " }
        )
        // The position is read after `super.pause()`, so it reflects where playback actually
        // stopped.
        currentPosition = super.getCurrentPosition()
        sdkInstance.logger.log(
            message = { "$tag pause(): currentPosition: $currentPosition" }
        )
        videoPlaybackListener?.onPause()
        videoPlayerState = VideoPlayerState.PAUSED
    }

    fun setVideoPlaybackListener(listener: VideoPlaybackListener) {
        sdkInstance.logger.log(
            message = { "$tag setVideoPlaybackListener(): " }
        )
        videoPlaybackListener = listener
    }

    /**
     * Called when video view is attached to the window.
     */
    override fun onAttachedToWindow() {
        sdkInstance.logger.log(
            message = { "$tag onAttachedToWindow(): " },
        )
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        sdkInstance.logger.log(
            message = { "$tag onDetachedFromWindow(): " }
        )
        super.onDetachedFromWindow()
    }

    fun resetCurrentPosition() {
        sdkInstance.logger.log(
            message = { "$tag resetCurrentPosition(): " }
        )
        // After this, the next `start` plays from the beginning, unless `pause` is called first.
        currentPosition = 0
    }

    /**
     * Called when media player is ready and you can play video.
     * We will play the video based on the current state of the video.
     */
    fun onMediaPlayerReady() {
        sdkInstance.logger.log(message = { "$tag onMediaPlayerReady(): currentPosition: $currentPosition" })
        when (videoPlayerState) {
            // NONE and STARTED both lead to `start()`, so a video that was never paused begins
            // playing as soon as the player is ready.
            VideoPlayerState.NONE, VideoPlayerState.STARTED -> {
                start()
            }
            VideoPlayerState.PAUSED -> {
                // seek to previous position
                seekTo(currentPosition)
                // keep paused the video
                pause()
            }
        }
    }
}
