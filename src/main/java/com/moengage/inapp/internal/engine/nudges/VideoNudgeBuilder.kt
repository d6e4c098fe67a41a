/*
 * Builds the video widget of an in-app nudge: it resolves the campaign's video to a local URI,
 * reads the video's size and audio flag, sizes a shared MoEVideoView for the current display size,
 * and overlays a controller layer with play, pause, optional mute and display-size controls.
 * createView drives the whole flow and calls getVideoMeta and getVideoController before it returns
 * the container. The video is sized twice: first from file metadata while the layout is built,
 * then from the player's reported size inside the prepared callback. That callback is also the
 * only place mediaPlayer is assigned, so updateVolume has no effect until playback is prepared.
 */
package com.moengage.inapp.internal.engine.nudges

import android.content.Context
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
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.toInAppConfigMeta
import com.moengage.inapp.internal.engine.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.listeners.VideoPlaybackListener
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.MediaMeta
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.internal.widgets.MoEVideoView

/**
 * Takes its campaign payload, view metadata and density from the resizeable base builder;
 * inAppWidget supplies the video URL through its component content, and mediaManager resolves that
 * URL to a URI.
 */
internal class VideoNudgeBuilder(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    private val mediaManager: InAppFileManager,
    densityScale: Float,
    private val inAppWidget: InAppWidget
) : ResizeableNudgeBuilder(sdkInstance, context, viewCreationMeta, payload, densityScale) {

    private val tag = "InApp_8.6.0_VideoNudgeBuilder"

    /**
     * A single video view per builder, shared by createView, the controller buttons and every
     * playback listener registered below.
     */
    private val videoView = MoEVideoView(sdkInstance, context)
    /**
     * Assigned only in the prepared listener; updateVolume checks isInitialized first, so mute or
     * unmute taps before preparation are logged and ignored.
     */
    private lateinit var mediaPlayer: MediaPlayer

    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View {
        sdkInstance.logger.log { "$tag createView() : Will create video widget: $inAppWidget" }
        // Both sizing branches, and the prepared callback that runs later, read this snapshot
        // rather than displaySize.
        currentDisplaySize = displaySize

        val videoContainer = FrameLayout(context)
        // A null content becomes an empty string, and if no URI can be resolved, view creation
        // stops with VideoNotFoundException.
        val content = inAppWidget.component.content ?: ""
        val videoUri = mediaManager.getVideoFromUrl(content, payload.campaignId)
            ?: throw VideoNotFoundException("Error while fetching video from url: ${inAppWidget.component.content}")
        // Returning true reports the error as handled to the MediaPlayer error contract; the
        // dismissal runs on the SDK task handler, and any throwable from it is only logged.
        videoView.setOnErrorListener { _, what, extra ->
            sdkInstance.logger.log(LogLevel.ERROR) { "$tag createView(): onErrorListener(): error type:$what, extra: $extra" }
            sdkInstance.taskHandler.executeRunnable {
                try {
                    sdkInstance.logger.log(LogLevel.ERROR) { "$tag createView(): onErrorListener(): handling error" }
                    val viewHandler = InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
                    val config = payload.toInAppConfigMeta(sdkInstance)
                    sdkInstance.logger.log { "$tag createView(): onErrorListener(): dismiss ${payload.campaignId}" }
                    viewHandler.dismissInApp(context, config, primaryContainerLayout)
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag createView(): onErrorListener(): " }
                }
            }
            true
        }
        sdkInstance.logger.log { "$tag createView(): videoUri: $videoUri" }
        videoView.setVideoURI(videoUri)

        // Throws CouldNotCreateViewException if the width or height cannot be read, so no layout
        // is built for an unreadable file.
        val mediaMeta = getVideoMeta(videoUri)
        val campaignViewDimension = getViewDimensionsFromPercentage(
            viewDimension = viewCreationMeta.deviceDimensions,
            inAppStyle = primaryContainerStyle as InAppStyle
        )
        sdkInstance.logger.log { "$tag createView(): Campaign Dimension: $campaignViewDimension" }
        sdkInstance.logger.log { "$tag createView(): Video Dimension: ${mediaMeta.dimension}" }

        when (currentDisplaySize) {
            // Full-screen keeps the video's aspect ratio at the full-screen width; for example, a
            // 1920x1080 video at width 1080 gets height 1080*1080/1920 = 607 with integer
            // division, and multiplying before dividing avoids losing the ratio to truncation.
            DisplaySize.FULLSCREEN -> {
                // scale video dimensions w.r.t campaign
                val fullScreenDimension = getFullScreenViewDimension(primaryContainerStyle as InAppStyle)
                sdkInstance.logger.log { "$tag createView(): fullScreen dimension: $fullScreenDimension" }
                campaignViewDimension.width = fullScreenDimension.width
                campaignViewDimension.height =
                    mediaMeta.dimension.height * campaignViewDimension.width / mediaMeta.dimension.width
            }
            // Minimised keeps the campaign width and derives only the height from the video's
            // aspect ratio.
            DisplaySize.MINIMISED -> {
                sdkInstance.logger.log { "$tag createView(): setting displaySize: minimised" }
                campaignViewDimension.height =
                    mediaMeta.dimension.height * campaignViewDimension.width / mediaMeta.dimension.width
            }
            else -> {}
        }

        sdkInstance.logger.log { "$tag createView(): final computed dimension: $campaignViewDimension" }
        // Only the width is reduced by the excluded area; the height computed above stays
        // unchanged.
        campaignViewDimension.width -= toExclude.width
        val videoViewLayoutParams =
            FrameLayout.LayoutParams(campaignViewDimension.width, campaignViewDimension.height)
        videoViewLayoutParams.gravity = Gravity.CENTER
        videoView.layoutParams = videoViewLayoutParams
        videoContainer.addView(videoView)

        // Built before the listeners are set so that the prepared, click and completion callbacks
        // can capture the same controller layout.
        val controllerLayout = getVideoController(
            primaryContainer = primaryContainerLayout,
            videoContainer = videoContainer,
            mediaMeta = mediaMeta,
            displaySize = currentDisplaySize
        )

        videoView.setOnPreparedListener { player ->
            sdkInstance.logger.log {
                // The aspect ratio is computed only for this log message.
                val aspectRatio = player.videoWidth.toFloat() / player.videoHeight
                "$tag createView(): onPrepareListener(): currentPosition= ${player.currentPosition}" +
                    " videoHeight= ${player.videoHeight} videoWidth= ${player.videoWidth} aspectRatio= $aspectRatio"
            }
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            // Storing the player here enables updateVolume, which is called on the next line.
            mediaPlayer = player
            // A video without an audio track is muted, and one with audio starts at full volume,
            // which matches the unmuted state the mute controls are given in getVideoController.
            updateVolume(!mediaMeta.hasAudio)
            showMediaController(controllerLayout, true)
            when (currentDisplaySize) {
                DisplaySize.FULLSCREEN -> {
                    // retrieve virtual dimensions
                    val fullScreenDimension = getFullScreenViewDimension(primaryContainerStyle as InAppStyle)
                    // Recomputed from the dimensions the player reports, which may differ from the
                    // retriever metadata used earlier; the full-screen width is used again with
                    // the same aspect-ratio formula.
                    videoView.layoutParams.width = fullScreenDimension.width
                    videoView.layoutParams.height =
                        player.videoHeight * fullScreenDimension.width / player.videoWidth
                    sdkInstance.logger.log { "$tag createView(): onPrepareListener(): fullscreen dimensions: $fullScreenDimension" }
                }
                DisplaySize.MINIMISED -> {
                    // Adds back the excluded width that was subtracted before the first layout, so
                    // the minimised view uses the full campaign width once the video is prepared.
                    videoView.layoutParams.width = campaignViewDimension.width + toExclude.width
                    videoView.layoutParams.height = campaignViewDimension.height
                    sdkInstance.logger.log { "$tag createView(): onPrepareListener(): minimised dimensions: $campaignViewDimension" }
                }
                else -> {}
            }
            videoView.onMediaPlayerReady()
        }

        // Tapping anywhere on the video area shows the controller layer again.
        videoContainer.setOnClickListener {
            showMediaController(controllerLayout, true)
        }
        // At completion the video pauses and rewinds to the start, so a later play tap restarts it
        // from the beginning.
        videoView.setOnCompletionListener {
            sdkInstance.logger.log { "$tag createView(): setOnCompletion(): " }
            videoView.pause()
            videoView.resetCurrentPosition()
            showMediaController(controllerLayout, false)
        }

        videoContainer.addView(controllerLayout)

        val videoContainerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The 0.9 weight sets this container's share of space inside a parent LinearLayout.
        videoContainerParams.weight = 0.9f
        videoContainerParams.gravity = Gravity.CENTER
        videoContainer.layoutParams = videoContainerParams
        sdkInstance.logger.log { "$tag createView() : created widget: $inAppWidget" }
        return videoContainer
    }

    private fun getVideoController(
        primaryContainer: RelativeLayout,
        videoContainer: FrameLayout,
        mediaMeta: MediaMeta,
        displaySize: DisplaySize
    ): FrameLayout {
        sdkInstance.logger.log { "$tag getVideoController() : Will create video controller" }
        val controllerContainer = FrameLayout(context)
        // Play and pause buttons share the centre position and both start hidden; the playback
        // listener below makes at most one of them visible at a time.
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

        videoView.setVideoPlaybackListener(object : VideoPlaybackListener {
            override fun onStart() {
                // Swaps to the pause button only if the view really is playing, so an onStart that
                // did not lead to playback leaves the buttons as they are.
                if (!videoView.isPlaying()) return
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
            }

            override fun onPause() {
                // The reverse guard: the play button appears only once playback has actually
                // stopped.
                if (videoView.isPlaying()) return
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            }
        })

        // Mute controls are added only for videos with an audio track, and both sit at the
        // bottom-start corner with one shown at a time.
        if (mediaMeta.hasAudio) {
            val muteButton = getControllerButton(Gravity.START or Gravity.BOTTOM, R.drawable.moengage_inapp_mute)
            val unmuteButton = getControllerButton(Gravity.START or Gravity.BOTTOM, R.drawable.moengage_inapp_unmute)

            muteButton.setOnClickListener {
                updateVolume(true)
                handleAudioController(true, muteButton, unmuteButton)
            }
            unmuteButton.setOnClickListener {
                updateVolume(false)
                handleAudioController(false, muteButton, unmuteButton)
            }
            controllerContainer.addView(muteButton)
            controllerContainer.addView(unmuteButton)
            // Starts in the unmuted state, which matches the full volume that updateVolume sets
            // for videos with audio.
            handleAudioController(false, muteButton, unmuteButton)
        }

        // Receives the finished controller container and the video view so the display-size
        // controls are attached to the same layer as the play controls.
        attachDisplaySizeControllers(
            primaryContainer = primaryContainer,
            videoContainer = videoContainer,
            videoDimension = mediaMeta.dimension,
            displaySize = displaySize,
            controllerContainer = controllerContainer,
            videoView = videoView
        )

        val controllerContainerLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        controllerContainerLayoutParams.gravity = Gravity.CENTER
        controllerContainer.layoutParams = controllerContainerLayoutParams
        // The whole layer starts hidden; showMediaController makes it visible from the prepared
        // callback and on container taps.
        controllerContainer.visibility = View.GONE
        sdkInstance.logger.log { "$tag getVideoController() : completed" }
        return controllerContainer
    }

    @Throws(CouldNotCreateViewException::class)
    private fun getVideoMeta(uri: Uri): MediaMeta {
        sdkInstance.logger.log { "$tag getVideoMeta() : uri: $uri" }
        val mediaMetadataRetriever = MediaMetadataRetriever()
        return try {
            mediaMetadataRetriever.setDataSource(context, uri)
            val width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?: throw CouldNotCreateViewException("unable to parse video width")
            val height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?: throw CouldNotCreateViewException("unable to parse video height")
            // The audio flag is true only for a "yes" value in any letter case; a missing key
            // counts as no audio.
            val hasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                ?.equals("yes", ignoreCase = true) ?: false
            val metadata = MediaMeta(
                ViewDimension(Integer.parseInt(width), Integer.parseInt(height)),
                hasAudio
            )
            sdkInstance.logger.log { "$tag getVideoMeta() : metadata: $metadata" }
            return metadata
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag unable to fetch video dimensions" }
            throw CouldNotCreateViewException("unable to fetch video dimensions")
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Sets both stereo channels to 0 for mute or 1 for full volume on the stored player; before
     * the player is prepared it only logs and returns.
     */
    private fun updateVolume(isMute: Boolean) {
        sdkInstance.logger.log { "$tag setVolume(): will try to update the media state to isMute=$isMute" }
        when {
            this::mediaPlayer.isInitialized.not() -> {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag setVolume(): media player not initialized" }
                return
            }
            isMute -> mediaPlayer.setVolume(0f, 0f)
            else -> mediaPlayer.setVolume(1f, 1f)
        }
        sdkInstance.logger.log { "$tag setVolume(): updated media state to isMute=$isMute" }
    }
}
