/*
 * Builds an in-app video nudge: it resolves the campaign's video to a local URI, reads the video's
 * size and audio flag, sizes a video view to the campaign box while keeping the video's aspect
 * ratio, and stacks a hidden controller overlay on top inside one FrameLayout. createView is the
 * entry point. It throws if the video or its metadata cannot be obtained, and registers listeners
 * that later react to errors, preparation and completion. The MediaPlayer is known only once the
 * prepared listener runs, so volume changes go through updateVolume, which reads the mute state
 * kept on videoView.
 */
package com.moengage.inapp.internal.engine.builder.nudges

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.toInAppConfigMeta
import com.moengage.inapp.internal.engine.utils.getFullScreenViewDimension
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.listeners.VideoPlaybackListener
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.MediaMeta
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.internal.widgets.MoEVideoView

/**
 * Each builder instance owns one video view, so createView is meant to be called once per
 * instance; the listeners it registers all capture that view.
 */
internal class VideoNudgeBuilder(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val inAppWidget: InAppWidget
) : ResizeableNudgeBuilder(widgetBuilderMeta) {

    private val tag = "InApp_8.8.0_VideoNudgeBuilder"

    private val videoView = MoEVideoView(widgetBuilderMeta.sdkInstance, widgetBuilderMeta.context)

    /**
     * Assigned only inside the prepared listener in createView; updateVolume checks isInitialized
     * before touching it.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Resolves the campaign's remote video URL to a local URI in getVideoFromUrl.
     */
    private val inAppFileManager = InAppFileManager(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)

    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag createView() : Will create video widget: $inAppWidget" }
        val primaryContainerStyle = primaryContainerStyle

        // Captured once at build time; both size branches in createView and the controller built
        // by getVideoController read this value.
        currentDisplaySize = displaySize

        val videoContainer = FrameLayout(widgetBuilderMeta.context)

        // A null result aborts the build with VideoNotFoundException, so no partial view is
        // returned.
        val videoUri = inAppFileManager.getVideoFromUrl(
            inAppWidget.component.content ?: "",
            widgetBuilderMeta.payload.campaignId
        )
            ?: throw VideoNotFoundException("Error while fetching video from url: ${inAppWidget.component.content}")

        // Fires on a playback failure after the view is shown; the listener returns true to report
        // the error as handled.
        videoView.setOnErrorListener { _, what, extra ->

            widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR) {
                "$tag createView(): onErrorListener(): error type:$what, extra: $extra"
            }

            // Dismissal and stat logging run on the SDK task handler, off this callback. Any
            // Throwable there is only logged, so a failing dismissal cannot escape the listener.
            widgetBuilderMeta.sdkInstance.taskHandler.executeRunnable {

                try {
                    widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR) {
                        "$tag createView(): onErrorListener(): handling error"
                    }

                    val viewHandler = InAppInstanceProvider.getControllerForInstance(widgetBuilderMeta.sdkInstance).viewHandler
                    val inAppConfigMeta =
                        widgetBuilderMeta.payload.toInAppConfigMeta(widgetBuilderMeta.sdkInstance)
                    widgetBuilderMeta.sdkInstance.logger.log {
                        "$tag createView(): onErrorListener(): dismiss ${widgetBuilderMeta.payload.campaignId}"
                    }
                    // Dismissal runs before the failure stat is recorded; if dismissal throws, the
                    // stat update is skipped.
                    viewHandler.dismissInApp(widgetBuilderMeta.context, inAppConfigMeta, primaryContainerLayout)

                    InAppInstanceProvider.getDeliveryLoggerForInstance(widgetBuilderMeta.sdkInstance)
                        .updateStatForCampaign(
                            widgetBuilderMeta.payload,
                            "IMP_VDO_LOAD_FLR"
                        )
                } catch (t: Throwable) {
                    widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR, t) {
                        "$tag createView(): onErrorListener(): "
                    }
                }
            }
            return@setOnErrorListener true
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag createView(): videoUri: $videoUri" }
        videoView.setVideoURI(videoUri)

        // Throws CouldNotCreateViewException when the size cannot be read, so sizing below always
        // has a non-null dimension.
        val mediaMeta = getVideoMeta(videoUri)

        val campaignViewDimension =
            getViewDimensionsFromPercentage(widgetBuilderMeta.viewCreationMeta.deviceDimensions, primaryContainerStyle)
        widgetBuilderMeta.sdkInstance.logger.log { "$tag createView(): Campaign Dimension: $campaignViewDimension" }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag createView(): Video Dimension: ${mediaMeta.dimension}" }

        // while updating the width, maintain the aspect ratio
        when (currentDisplaySize) {
            DisplaySize.FULLSCREEN -> {
                // Width comes from the full-screen size and height follows the video's ratio. For
                // example, a 1280x720 video at width 1080 gives 1080 * 720 / 1280 = 607 (integer
                // division).
                val fullScreenDimension = getFullScreenViewDimension(
                    widgetBuilderMeta.viewCreationMeta,
                    primaryContainerStyle
                )

                widgetBuilderMeta.sdkInstance.logger.log {
                    "$tag createView(): fullScreen dimension: $fullScreenDimension"
                }

                campaignViewDimension.width = fullScreenDimension.width
                campaignViewDimension.height =
                    campaignViewDimension.width * mediaMeta.dimension.height / mediaMeta.dimension.width
            }
            // Keeps the percentage-based width and derives only the height. For example, width
            // 1000 with a 1280x720 video gives 1000 * 720 / 1280 = 562.
            DisplaySize.MINIMISED -> {
                widgetBuilderMeta.sdkInstance.logger.log { "$tag createView(): setting displaySize: minimised" }

                campaignViewDimension.height =
                    campaignViewDimension.width * mediaMeta.dimension.height / mediaMeta.dimension.width
            }
            else -> {}
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createView(): final computed dimension: $campaignViewDimension"
        }

        // The excluded width is removed only from the initial layout params; the minimised branch
        // of the prepared listener adds it back. For example, 1000 - 40 gives 960 now and 1000
        // after preparation.
        campaignViewDimension.width -= toExclude.width

        val videoViewLayoutParams =
            FrameLayout.LayoutParams(campaignViewDimension.width, campaignViewDimension.height)
        videoViewLayoutParams.gravity = Gravity.CENTER
        videoView.layoutParams = videoViewLayoutParams

        videoContainer.addView(videoView)

        // Built before the prepared, click and completion listeners are set, because all three
        // show this overlay.
        val controllerLayout =
            getVideoController(primaryContainerLayout, videoContainer, mediaMeta, currentDisplaySize)

        // Runs when the player is ready. It re-sizes the view from the player's own reported video
        // size, which may differ from the metadata read earlier.
        videoView.setOnPreparedListener {
            widgetBuilderMeta.sdkInstance.logger.log {
                "$tag createView(): onPrepareListener(): currentPosition= ${it.currentPosition} videoHeight= ${it.videoHeight} videoWidth= ${it.videoWidth} aspectRatio= ${
                    it.videoWidth.toFloat() / it.videoHeight
                }"
            }
            // Crop-to-fit makes the frame fill the layout box instead of letterboxing when the
            // ratios differ slightly.
            it.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            mediaPlayer = it
            // Applies whatever mute state videoView holds now; mute taps made before preparation
            // take effect here.
            updateVolume()
            showMediaController(controllerLayout, autoDismiss = true)
            when (currentDisplaySize) {
                DisplaySize.FULLSCREEN -> {
                    val fullScreenDimension = getFullScreenViewDimension(
                        widgetBuilderMeta.viewCreationMeta,
                        primaryContainerStyle
                    )
                    videoView.layoutParams.width = fullScreenDimension.width
                    videoView.layoutParams.height =
                        it.videoHeight * fullScreenDimension.width / it.videoWidth
                    widgetBuilderMeta.sdkInstance.logger.log {
                        "$tag createView(): onPrepareListener(): fullscreen dimensions: $fullScreenDimension"
                    }
                }
                DisplaySize.MINIMISED -> {
                    // Restores the width that had toExclude subtracted at build time, so the
                    // minimised video uses the full campaign width.
                    videoView.layoutParams.width = campaignViewDimension.width + toExclude.width
                    videoView.layoutParams.height = campaignViewDimension.height
                    widgetBuilderMeta.sdkInstance.logger.log {
                        "$tag createView(): onPrepareListener(): minimised dimensions: $campaignViewDimension"
                    }
                }
                else -> {}
            }
            // Called last, after the layout params have their final size.
            videoView.onMediaPlayerReady()
        }

        videoContainer.setOnClickListener {
            // A tap anywhere on the video shows the overlay with auto-dismiss enabled.
            showMediaController(controllerLayout, true)
        }
        // On completion the video is paused and rewound, and the overlay stays visible without
        // auto-dismiss so the play button remains reachable.
        videoView.setOnCompletionListener {
            widgetBuilderMeta.sdkInstance.logger.log { "$tag createView(): setOnCompletion(): " }
            videoView.pause()
            videoView.resetCurrentPosition()
            showMediaController(controllerLayout, autoDismiss = false)
        }
        videoContainer.addView(controllerLayout)

        val videoContainerParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

        // Weight applies only inside a LinearLayout parent; height wraps the video view's computed
        // height.
        videoContainerParams.weight = 0.9f
        videoContainerParams.gravity = Gravity.CENTER
        videoContainer.layoutParams = videoContainerParams

        widgetBuilderMeta.sdkInstance.logger.log { "$tag createView() : created widget: $inAppWidget" }
        return videoContainer
    }

    /**
     * Returns a full-size overlay that starts GONE and is shown by showMediaController. Play and
     * pause buttons start hidden, and only the playback listener decides which one is visible.
     */
    private fun getVideoController(
        primaryContainer: RelativeLayout,
        videoContainer: FrameLayout,
        mediaMeta: MediaMeta,
        displaySize: DisplaySize
    ): FrameLayout {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getVideoController() : Will create video controller" }
        val controllerContainer = FrameLayout(widgetBuilderMeta.context)

        val playButton = getControllerButton(Gravity.CENTER, R.drawable.moengage_inapp_play)
        playButton.setOnClickListener {
            videoView.start()
        }
        playButton.visibility = View.GONE
        controllerContainer.addView(playButton)

        val pauseButton = getControllerButton(Gravity.CENTER, R.drawable.moengage_inapp_pause)
        pauseButton.setOnClickListener {
            videoView.pause()
        }
        pauseButton.visibility = View.GONE
        controllerContainer.addView(pauseButton)

        videoView.setVideoPlaybackListener(
            object : VideoPlaybackListener {
                override fun onStart() {
                    // Swaps buttons only when the view reports it is actually playing, so a start
                    // callback that did not begin playback leaves the buttons unchanged.
                    if (!videoView.isPlaying) {
                        return
                    }
                    playButton.visibility = View.GONE
                    pauseButton.visibility = View.VISIBLE
                }

                override fun onPause() {
                    // Mirrors onStart: the play button is shown only if playback has really
                    // stopped.
                    if (videoView.isPlaying) {
                        return
                    }
                    pauseButton.visibility = View.GONE
                    playButton.visibility = View.VISIBLE
                }
            }
        )

        // Mute controls are added only when the metadata reports an audio track, so silent videos
        // get no audio buttons.
        if (mediaMeta.hasAudio) {
            // add audio controllers
            val audioOffButton = getControllerButton(
                Gravity.BOTTOM or Gravity.START,
                R.drawable.moengage_inapp_mute
            )
            val audioOnButton = getControllerButton(
                Gravity.BOTTOM or Gravity.START,
                R.drawable.moengage_inapp_unmute
            )
            // This button represents the muted state; tapping it unmutes. The flag passed to
            // handleAudioController always matches the new isMute value.
            audioOffButton.setOnClickListener {
                videoView.isMute = false
                updateVolume()
                handleAudioController(false, audioOffButton, audioOnButton)
            }
            audioOnButton.setOnClickListener {
                videoView.isMute = true
                updateVolume()
                handleAudioController(true, audioOffButton, audioOnButton)
            }
            controllerContainer.addView(audioOffButton)
            controllerContainer.addView(audioOnButton)

            // default audio off
            handleAudioController(true, audioOffButton, audioOnButton)
        }
        // Display-size controls go into the same overlay, so they are shown and hidden together
        // with the playback buttons.
        attachDisplaySizeControllers(primaryContainer, videoContainer, mediaMeta.dimension, displaySize, controllerContainer, videoView)

        val controllerContainerLayoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        controllerContainerLayoutParams.gravity = Gravity.CENTER
        controllerContainer.layoutParams = controllerContainerLayoutParams
        controllerContainer.visibility = View.GONE
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getVideoController() : completed" }

        return controllerContainer
    }

    /**
     * Reads the size and audio presence from the local file with MediaMetadataRetriever, and
     * releases the retriever in finally on every path.
     */
    private fun getVideoMeta(uri: Uri): MediaMeta {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag getVideoMeta() : uri: $uri" }
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(widgetBuilderMeta.context, uri)
            // A missing width or height throws inside the try block, so it is caught below and
            // rethrown with the generic message.
            val width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?: throw CouldNotCreateViewException("unable to parse video width")
            val height =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?: throw CouldNotCreateViewException("unable to parse video height")
            // The audio flag is true only for a case-insensitive "yes"; a missing key counts as no
            // audio.
            val audioEnabled =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)?.equals("yes", true)
                    ?: false

            val metadata = MediaMeta(
                ViewDimension(width.toInt(), height.toInt()),
                audioEnabled
            )
            widgetBuilderMeta.sdkInstance.logger.log { "$tag getVideoMeta() : metadata: $metadata" }

            return metadata
        } catch (t: Throwable) {
            widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag unable to fetch video dimensions"
            }
            throw CouldNotCreateViewException("unable to fetch video dimensions")
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    private fun updateVolume() {
        val isMute = videoView.isMute
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateVolume(): will try to update the media state to isMute=$isMute"
        }
        // A mute or unmute tapped before the player is prepared is logged and dropped; the
        // prepared listener applies the view's state.
        if (!this::mediaPlayer.isInitialized) {
            widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR) { "$tag updateVolume(): media player not initialized" }
            return
        }

        // Volume is set on both channels: 0 when muted and full scale 1 otherwise, with no
        // intermediate levels.
        if (isMute) {
            mediaPlayer.setVolume(0f, 0f)
        } else {
            mediaPlayer.setVolume(1f, 1f)
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$tag updateVolume(): updated media state to isMute=$isMute" }
    }
}
