/*
 * Provides the shared machinery for nudges whose media can switch between a minimised and a
 * fullscreen size: controller buttons, auto-hiding controller overlays and animated resizing.
 * Subclasses implement createView and call attachDisplaySizeControllers, which wires a fullscreen
 * button and a minimise button to AnimatorSets built by getResizeValueAnimator. Each frame of
 * those animations rewrites the sizes of the primary container, the media container, that
 * container's parent and the media view. currentDisplaySize is shared state changed by every
 * resize tap, and the optional listener set in handleBackgroundImageForResizeableNudge is told
 * when each animation starts and ends. A second set of maximise and minimise buttons uses handler
 * and runnable to schedule hiding the controller.
 */
package com.moengage.inapp.internal.engine.nudges

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import androidx.core.view.updateLayoutParams
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.engine.generateBitmapFromRes
import com.moengage.inapp.internal.engine.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.getUnspecifiedViewDimension
import com.moengage.inapp.internal.listeners.OnInAppDisplaySizeChangeListener
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle

// Controller Related Helper Variables
private const val CONTROLLER_BUTTON_SIZE = 48
/**
 * These sizes are in dp and are multiplied by densityScale before use, so with densityScale 2.0
 * the 8 dp padding becomes 16 px.
 */
private const val CONTROLLER_BUTTON_PADDING = 8
/**
 * The same 1500 ms is used by the postDelayed call in showMediaController and by the handler in
 * toggleMediaController.
 */
private const val CONTROLLER_HIDE_INTERVAL = 1500L // in ms

/**
 * Set on the whole AnimatorSet, so the container resize and the media resize both run for 300 ms.
 */
private const val RESIZEABLE_NUDGES_DEFAULT_ANIMATION_DURATION = 300L

internal abstract class ResizeableNudgeBuilder(
    sdkInstance: SdkInstance,
    context: Context,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    densityScale: Float
) : NudgeBuilder(sdkInstance, viewCreationMeta, payload, densityScale) {
    private val tag = "InApp_8.6.0_ResizeableNudgeBuilder"

    /**
     * Exposed so that subclasses and the controller builders create their views and load their
     * drawables with the same Context.
     */
    val context: Context = context

    /**
     * Listener to deliver display size changed events.
     */
    private var onInAppDisplaySizeChangeListener: OnInAppDisplaySizeChangeListener? = null
    /**
     * Must be assigned before any resize button is tapped, because buildMinimiseButton reads it
     * and reading an unset lateinit throws. The click handlers in this class overwrite it with the
     * target size.
     */
    internal lateinit var currentDisplaySize: DisplaySize

    /**
     * Creates a view for the provided orientation.
     *
     * @param parentOrientation The orientation for which the view should be created.
     * @param primaryContainerLayout The layout into which the created view will be added.
     * @param toExclude The dimension to be excluded when calculating dimensions.
     * @return The created view.
     */
    @Throws(CouldNotCreateViewException::class, VideoNotFoundException::class)
    abstract fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View

    /**
     * Show the media controller, optionally hiding it again after a delay.
     */
    fun showMediaController(controllerView: View, autoDismiss: Boolean) {
        sdkInstance.logger.log { "$tag showMediaController(): " }

        // Returning while the controller is visible means a repeat call neither restarts the
        // fade-in nor schedules a second hide.
        if (controllerView.visibility == View.VISIBLE)
            return

        val fadeInAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        fadeInAnimation.duration = 300
        // fillAfter keeps the end alpha of the fade-in after the animation finishes.
        fadeInAnimation.fillAfter = true
        controllerView.animation = fadeInAnimation
        controllerView.visibility = View.VISIBLE

        //auto dismiss
        if (autoDismiss) {
            // The delayed hide is posted on the controller view itself. Any error thrown while
            // posting is logged and not rethrown.
            try {
                // hide the controller again after a delay.
                controllerView.postDelayed({
                    // If something else hid the controller before the 1500 ms ran out, the
                    // fade-out is skipped.
                    if (controllerView.visibility == View.GONE)
                        return@postDelayed

                    val fadeoutAnimation: Animation = AnimationUtils.loadAnimation(
                        context,
                        R.anim.fade_out
                    )
                    fadeoutAnimation.duration = 300
                    // The faded-out alpha is not kept. Setting visibility to GONE hides the view
                    // instead, so the next fade-in starts from a normal state.
                    fadeoutAnimation.fillAfter = false

                    controllerView.animation = fadeoutAnimation
                    controllerView.visibility = View.GONE

                }, CONTROLLER_HIDE_INTERVAL)
            } catch (e: Throwable) {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    e
                ) { "$tag showMediaController(): " }
            }
        }

        sdkInstance.logger.log { "$tag showMediaController(): completed" }
    }

    /**
     * Loads the drawable as a bitmap and wraps it in a clickable square ImageView, positioned by
     * the given gravity inside a FrameLayout parent.
     */
    fun getControllerButton(@GravityInt gravity: Int, @DrawableRes resId: Int): ImageView {
        sdkInstance.logger.log { "$tag getControllerButton() : " }

        val imageBitmap = generateBitmapFromRes(sdkInstance, context, resId)

        // check throws IllegalStateException with this message when no bitmap could be produced,
        // so a button is never returned without an image.
        check(imageBitmap != null) {
            "getControllerButton() : Couldn't create controller button, imageBitmap is null."
        }

        val imageView = ImageView(context)

        // 48 dp is scaled to pixels. With densityScale 2.75 this gives (132.0).toInt() = 132 px
        // and a padding of 22 px, leaving 88 px for the icon.
        val sizePixels = (CONTROLLER_BUTTON_SIZE * densityScale).toInt()
        val imageDimension = ViewDimension(sizePixels, sizePixels)
        imageView.setImageBitmap(imageBitmap)

        val layoutParams = FrameLayout.LayoutParams(imageDimension.width, imageDimension.height)
        layoutParams.gravity = gravity
        val padding = (CONTROLLER_BUTTON_PADDING * densityScale).toInt()
        imageView.setPadding(padding, padding, padding, padding)
        imageView.layoutParams = layoutParams
        imageView.isClickable = true

        sdkInstance.logger.log { "$tag getControllerButton() : completed" }
        return imageView
    }

    /**
     * Exactly one of the two buttons stays visible: the unmute button is offered while muted, and
     * the mute button otherwise.
     */
    fun handleAudioController(isMute: Boolean, muteButton: View, unmuteButton: View) {
        if (isMute) {
            muteButton.visibility = View.GONE
            unmuteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.VISIBLE
            unmuteButton.visibility = View.GONE
        }
    }

    /**
     * Hides the background image while the nudge is minimised.
     */
    fun handleBackgroundImageForResizeableNudge(
        containerStyle: ContainerStyle,
        imageView: ImageView
    ) {
        sdkInstance.logger.log { "$tag handleBackgroundImageForResizeableNudge() : " }

        // Sets the starting state for a nudge that opens minimised. The listener below keeps the
        // image in step after that.
        if (containerStyle.displaySize == DisplaySize.MINIMISED)
            imageView.visibility = View.GONE

        // Only one listener is held, and a later call replaces it. It is fired from the animator
        // listeners in attachDisplaySizeControllers, with the size being left at the start and the
        // size reached at the end.
        onInAppDisplaySizeChangeListener = object : OnInAppDisplaySizeChangeListener {
            override fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize) {
                sdkInstance.logger.log {
                    "$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeEnd()" +
                            ": currentDisplaySize: $currentDisplaySize"
                }

                // On reaching MINIMISED the image is hidden. On reaching FULLSCREEN, its
                // visibility is left as it was set at the start.
                if (currentDisplaySize == DisplaySize.MINIMISED)
                    imageView.visibility = View.GONE
            }

            override fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize) {
                sdkInstance.logger.log {
                    "$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeStart()" +
                            ": currentDisplaySize: $currentDisplaySize"
                }

                // The argument is the size being left. Expanding from MINIMISED therefore shows
                // the image while the animation runs, and minimising from FULLSCREEN hides it at
                // once.
                imageView.visibility =
                    if (currentDisplaySize == DisplaySize.MINIMISED) View.VISIBLE else View.GONE
            }
        }

        sdkInstance.logger.log { "$tag handleBackgroundImageForResizeableNudge() : completed" }
    }

    /**
     * attach controllers for switching between the [DisplaySize.MINIMISED] and
     * [DisplaySize.FULLSCREEN]
     */
    fun attachDisplaySizeControllers(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize,
        controllerContainer: FrameLayout,
        mediaView: View
    ) {
        sdkInstance.logger.log { "$tag addScreenControllers(): Will try to add displaySize controllers to media controller" }

        // Both buttons use bottom-end gravity in controllerContainer, so they occupy the same spot
        // and only one is visible at a time. The click handlers swap them.
        val fullscreenController =
            getControllerButton(
                Gravity.END or Gravity.BOTTOM,
                R.drawable.moengage_inapp_fullscreen
            )

        val minimiseController = getControllerButton(
            Gravity.END or Gravity.BOTTOM,
            R.drawable.moengage_inapp_minimise
        )

        fullscreenController.setOnClickListener {
            // A new AnimatorSet is built on every tap, so the start sizes are read from the layout
            // as it is at tap time.
            val animator = getResizeValueAnimator(
                primaryContainer,
                mediaContainer,
                mediaDimension,
                DisplaySize.FULLSCREEN,
                mediaView
            )
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // The start event carries the size being left, which is MINIMISED here.
                    onInAppDisplaySizeChangeListener?.onDisplaySizeChangeStart(DisplaySize.MINIMISED)
                }

                // At the end, the container is pinned to the top and given MATCH_PARENT height in
                // place of the last interpolated pixel height. The media container's parent is
                // stretched in the same way.
                override fun onAnimationEnd(animator: Animator) {
                    // adjust the parent layout params to align the container to the top.
                    val primaryLayoutParams =
                        primaryContainer.layoutParams as FrameLayout.LayoutParams
                    primaryLayoutParams.gravity = primaryLayoutParams.gravity or Gravity.TOP
                    primaryLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    primaryContainer.layoutParams = primaryLayoutParams

                    (mediaContainer.parent as View).apply {
                        val params: ViewGroup.LayoutParams = layoutParams
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT
                        layoutParams = params
                    }

                    fullscreenController.visibility = View.GONE
                    minimiseController.visibility = View.VISIBLE

                    // The listener removes itself once it has run, because every tap builds a new
                    // animator with its own listener.
                    animator.removeListener(this)
                    onInAppDisplaySizeChangeListener?.onDisplaySizeChangeEnd(DisplaySize.FULLSCREEN)

                    //setting layout_gravity to center to center the view.
                    val mediaEnlargeLayoutParams =
                        mediaView.layoutParams as FrameLayout.LayoutParams
                    // updateViewAnimatedDimension already set CENTER on each frame. This applies
                    // it again after the container layout has changed.
                    mediaEnlargeLayoutParams.gravity = Gravity.CENTER
                    mediaView.layoutParams = mediaEnlargeLayoutParams
                }

                override fun onAnimationCancel(animator: Animator) {
                    // do nothing
                }

                override fun onAnimationRepeat(animator: Animator) {
                    // do nothing
                }

            })
            animator.start()

            // Set right after start() rather than in onAnimationEnd, so the field already holds
            // the target size while the animation is running.
            currentDisplaySize = DisplaySize.FULLSCREEN
        }
        controllerContainer.addView(fullscreenController)

        minimiseController.setOnClickListener {
            val animator = getResizeValueAnimator(
                primaryContainer,
                mediaContainer,
                mediaDimension,
                DisplaySize.MINIMISED,
                mediaView
            )
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    // Reapplies the payload's position gravity to the primary container params, in
                    // place of the TOP gravity added when the nudge went fullscreen.
                    val modelLayoutParams =
                        primaryContainer.layoutParams as FrameLayout.LayoutParams
                    setLayoutGravity(sdkInstance, modelLayoutParams, payload.position)
                    // The start event reports FULLSCREEN, the size being left.
                    onInAppDisplaySizeChangeListener?.onDisplaySizeChangeStart(DisplaySize.FULLSCREEN)
                }

                override fun onAnimationEnd(animator: Animator) {
                    minimiseController.visibility = View.GONE
                    fullscreenController.visibility = View.VISIBLE
                    animator.removeListener(this)

                    onInAppDisplaySizeChangeListener?.onDisplaySizeChangeEnd(DisplaySize.MINIMISED)

                    //setting layout_gravity to center to center the view.
                    val mediaShrinkLayoutParams =
                        mediaView.layoutParams as FrameLayout.LayoutParams
                    mediaShrinkLayoutParams.gravity = Gravity.CENTER
                    mediaView.layoutParams = mediaShrinkLayoutParams
                }

                override fun onAnimationCancel(animator: Animator) {
                    // do nothing
                }

                override fun onAnimationRepeat(animator: Animator) {
                    // do nothing
                }

            })
            animator.start()

            // As on the fullscreen path, the state changes as soon as the animation starts.
            currentDisplaySize = DisplaySize.MINIMISED
        }
        controllerContainer.addView(minimiseController)

        //add the view according to the configured displaySize
        when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                minimiseController.visibility = View.VISIBLE
                fullscreenController.visibility = View.GONE
            }
            DisplaySize.MINIMISED -> {
                minimiseController.visibility = View.GONE
                fullscreenController.visibility = View.VISIBLE
            }
        }

        sdkInstance.logger.log { "$tag addScreenControllers(): displaySize controllers added successfully. Default displaySize: $displaySize" }
    }

    /**
     * Interpolates linearly between the two container sizes and writes the result into three
     * layers: the media container, its parent and the primary container.
     */
    private fun updateContainerAnimatedDimension(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        fraction: Float,
        animateToDisplaySize: DisplaySize
    ) {
        sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): will update the dimension for fraction=$fraction and animating to displaySize: $animateToDisplaySize" }

        // Example: an initial width of 600, a target of 1080 and a fraction of 0.25 give 600 + 480
        // × 0.25 = 720. toInt() truncates toward zero.
        val currentWidth =
            (initialViewDimension.width + (targetViewDimension.width - initialViewDimension.width) * fraction).toInt()
        val currentHeight =
            (initialViewDimension.height + (targetViewDimension.height - initialViewDimension.height) * fraction).toInt()

        sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight" }
        // update the dimension

        mediaContainer.layoutParams.apply {
            width = currentWidth
            height = currentHeight
        }

        (mediaContainer.parent as View).layoutParams.apply {
            width = currentWidth
            // Only a fullscreen target gives the outer layers an explicit interpolated height.
            // When minimising they wrap their content, so their height follows the shrinking media
            // container.
            if (animateToDisplaySize == DisplaySize.FULLSCREEN)
                height = currentHeight
            else
                height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        primaryContainer.layoutParams.apply {
            width = currentWidth
            if (animateToDisplaySize == DisplaySize.FULLSCREEN)
                height = currentHeight
            else
                height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        sdkInstance.logger.log { "$tag updateContainerAnimatedDimension(): updated dimensions for fraction=$fraction and animating to displaySize: $animateToDisplaySize" }
    }

    /**
     * Applies the same interpolation as updateContainerAnimatedDimension to a single view inside a
     * FrameLayout and keeps that view centered.
     */
    private fun updateViewAnimatedDimension(
        view: View,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        fraction: Float
    ) {
        val currentWidth =
            (initialViewDimension.width + (targetViewDimension.width - initialViewDimension.width) * fraction).toInt()
        val currentHeight =
            (initialViewDimension.height + (targetViewDimension.height - initialViewDimension.height) * fraction).toInt()

        sdkInstance.logger.log { "$tag updateViewAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight" }
        // update the dimension
        view.updateLayoutParams<FrameLayout.LayoutParams> {
            gravity = Gravity.CENTER
            width = currentWidth
            height = currentHeight
        }
    }

    /**
     * Builds one animator set that resizes the container from its current size to the target size.
     * At the same time, the media view scales between its minimised and fullscreen sizes, each
     * kept at the aspect ratio of mediaDimension. Throws when the payload has no primary
     * container.
     */
    @Throws(CouldNotCreateViewException::class)
    fun getResizeValueAnimator(
        primaryContainerLayout: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize,
        mediaView: View
    ): AnimatorSet {
        sdkInstance.logger.log { "$tag getResizeValueAnimator(): will try build animator according to displaySize=$displaySize" }
        // the initial view objects.

        val primaryContainer = payload.primaryContainer
            ?: throw CouldNotCreateViewException("primary container not defined")

        // The start values come from the container's current layout params, so a resize that
        // follows an earlier one begins from whatever size that one left.
        val initialContainerDimension = ViewDimension(
            primaryContainerLayout.layoutParams.width,
            primaryContainerLayout.layoutParams.height
        )
        // resolve a wrap-content height to the measured height of the container.
        if (initialContainerDimension.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            initialContainerDimension.height =
                primaryContainerLayout.getUnspecifiedViewDimension().height
        }

        sdkInstance.logger.log { "$tag getResizeValueAnimator(): initial view dimension=$initialContainerDimension" }

        val fullScreenMediaDimension = getFullScreenViewDimension(primaryContainer.style)
        // The height follows the media aspect ratio in integer arithmetic: a fullscreen width of
        // 1000 and media of 1280×720 give 1000 × 720 / 1280 = 562. A media width of 0 throws
        // ArithmeticException.
        fullScreenMediaDimension.height =
            fullScreenMediaDimension.width * mediaDimension.height / mediaDimension.width

        sdkInstance.logger.log { "$tag getResizeValueAnimator(): fullscreen video dimension=$fullScreenMediaDimension" }

        // The minimised width comes from the percentage sizes in the primary container style. Its
        // height is then replaced below using the same aspect-ratio rule.
        val minimisedMediaDimension = getViewDimensionsFromPercentage(
            viewCreationMeta.deviceDimensions,
            primaryContainer.style
        )

        sdkInstance.logger.log { "$tag getResizeValueAnimator(): minimised video dimension=$minimisedMediaDimension" }

        minimisedMediaDimension.height =
            minimisedMediaDimension.width * mediaDimension.height / mediaDimension.width

        // Unlike the media sizes, the container target keeps the full height of the fullscreen
        // area, or the style's percentage size, instead of following the media aspect ratio.
        val targetContainerDimension = when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                getFullScreenViewDimension(primaryContainer.style)
            }
            DisplaySize.MINIMISED -> {
                getViewDimensionsFromPercentage(
                    viewCreationMeta.deviceDimensions,
                    primaryContainer.style
                )
            }
        }

        sdkInstance.logger.log { "$tag getResizeValueAnimator(): target view dimension=$targetContainerDimension" }

        // the value animator to animate the transition
        val containerValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        containerValueAnimator.addUpdateListener {
            updateContainerAnimatedDimension(
                primaryContainerLayout,
                mediaContainer,
                initialContainerDimension, targetContainerDimension,
                it.animatedFraction, displaySize
            )
        }

        val mediaValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        mediaValueAnimator.addUpdateListener {
            // The media always starts from the computed size of the opposite state, not from its
            // current size.
            when (displaySize) {
                DisplaySize.FULLSCREEN -> {
                    updateViewAnimatedDimension(
                        mediaView,
                        minimisedMediaDimension,
                        fullScreenMediaDimension,
                        it.animatedFraction
                    )
                }
                DisplaySize.MINIMISED -> {
                    updateViewAnimatedDimension(
                        mediaView,
                        fullScreenMediaDimension,
                        minimisedMediaDimension,
                        it.animatedFraction
                    )
                }
            }
        }


        sdkInstance.logger.log { "$tag getResizeValueAnimator(): completed" }

        // final animation set.
        val animatorSet = AnimatorSet()
        // playTogether starts both animators at once, and the set's duration and interpolator are
        // passed to each child, so container and media frames stay in step.
        animatorSet.playTogether(containerValueAnimator, mediaValueAnimator)
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = RESIZEABLE_NUDGES_DEFAULT_ANIMATION_DURATION
        return animatorSet
    }

    /**
     * Throws CouldNotCreateViewException if the primary container or its displaySize is missing.
     */
    fun getDisplaySize(): DisplaySize {
        val primaryContainerStyle = getPrimaryContainerStyle()

        if (primaryContainerStyle.displaySize == null) {
            throw CouldNotCreateViewException("'displaySize' is not defined for primary container.")
        }

        return primaryContainerStyle.displaySize
    }

    fun getPrimaryContainerStyle(): ContainerStyle {
        val primaryContainer = payload.primaryContainer

        if (primaryContainer == null) {
            throw CouldNotCreateViewException("Primary container is not defined.")
        }

        // The cast throws ClassCastException if the style is not a ContainerStyle.
        return primaryContainer.style as ContainerStyle
    }

    /**
     * These hold only the most recently scheduled auto-hide. Each toggleMediaController call that
     * shows the controller replaces both.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * To set the display state of the controller (MAXIMISED or MINIMISED)
     */
    protected fun attachMaximiseMinimiseControllers(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize?,
        controllerContainer: FrameLayout,
        mediaView: View
    ) {
        // The maximise button is built first because buildMinimiseButton receives it and adds a
        // long-press handler to it.
        val maximiseButton =
            buildMaximiseButton(primaryContainer, mediaDimension, mediaView, controllerContainer)
        buildMinimiseButton(
            primaryContainer,
            mediaContainer,
            controllerContainer,
            mediaView,
            maximiseButton
        )
        // maximise button stays hidden in the fullscreen and minimised states
        if (displaySize == DisplaySize.FULLSCREEN || displaySize == DisplaySize.MINIMISED)
            // A null displaySize falls through to the else branch, so the maximise button is
            // shown.
            maximiseButton.visibility = View.GONE
        else
            maximiseButton.visibility = View.VISIBLE
    }

    /**
     * Set up the maximise button.
     * The button is created and the corresponding click listeners are set up.
     */
    private fun buildMaximiseButton(
        primaryContainer: RelativeLayout,
        mediaDimension: ViewDimension,
        mediaView: View,
        controller: FrameLayout
    ): ImageView {
        // Maximise button
        val maximiseButton = ImageView(context)
        // A square button of 48 dp: with densityScale 3.0 it is 144×144 px, with a 24 px margin on
        // every side.
        val layoutParams = getButtonLayoutParams(CONTROLLER_BUTTON_SIZE)
        val padding = (densityScale * CONTROLLER_BUTTON_PADDING).toInt()
        layoutParams.setMargins(padding, padding, padding, padding)
        layoutParams.gravity = Gravity.END
        maximiseButton.layoutParams = layoutParams
        maximiseButton.setImageResource(
            ResourceProvider.getInstance()
                .getDrawableIdFromResource(context, Drawables.MOE_MAXIMISE_ICON)
        )
        maximiseButton.setOnClickListener {
            // The pending auto-hide is cancelled. The controller is visible while its button is
            // tapped, so the user-initiated toggleMediaController below hides it.
            runnable?.let { handler?.removeCallbacks(it) }
            currentDisplaySize = DisplaySize.MAXIMISED
            // The new size comes from the minimised-dimension helper for primaryContainer and
            // mediaDimension, and it is applied to the media view.
            val newDimension =
                viewTransformer.getHomeModalDimensionsMinimised(primaryContainer, mediaDimension)
            DeviceUtils.setDimension(mediaView, newDimension)
            // Layout is requested on the media view, its FrameLayout parent and the controller, so
            // all three are measured again with the new size.
            mediaView.requestLayout()
            (mediaView.parent as FrameLayout).requestLayout()
            controller.requestLayout()
            // The controller is visible at this point, so this user-initiated call hides it at
            // once and clears the pending hide.
            toggleMediaController(controller, true)
        }
        controller.addView(maximiseButton)
        return maximiseButton
    }

    /**
     * Set up the minimise button.
     * The button is created and the corresponding click listeners are set up.
     */
    private fun buildMinimiseButton(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        controller: FrameLayout,
        mediaView: View,
        maximiseButton: ImageView
    ) {
        // Minimise Button
        val minimiseButton = ImageView(context)
        val layoutParams = getButtonLayoutParams(CONTROLLER_BUTTON_SIZE)
        val padding = (densityScale * CONTROLLER_BUTTON_PADDING).toInt()
        layoutParams.setMargins(padding, padding, padding, padding)
        layoutParams.gravity = Gravity.END
        minimiseButton.layoutParams = layoutParams
        minimiseButton.setImageResource(
            ResourceProvider.getInstance()
                .getDrawableIdFromResource(context, Drawables.MOE_MINIMISE_ICON)
        )
        // A tap in MINIMISED runs two chained animations and ends in FULLSCREEN. In any other
        // state, the tap switches straight to MINIMISED without animation.
        minimiseButton.setOnClickListener {
            if (currentDisplaySize == DisplaySize.MINIMISED) {
                // transparent background anim
                this.betweenAnimationsStarted = true
                // The background is cleared so that the animated frames show through the container
                // while the animations run.
                mediaContainer.setBackgroundColor(Color.TRANSPARENT)
                // The Minimise anim to half the size and start from current pos
                val minimiseAnim = buildAnimSet(
                    mediaContainer, mediaContainer.left.toFloat(),
                    mediaContainer.top.toFloat(),
                    MOE_HALF_SCALE_CONSTRAINT_LEFT,
                    MOE_HALF_SCALE_CONSTRAINT_TOP,
                    MOE_HALF_SCALE_CONSTRAINT_RIGHT,
                    MOE_HALF_SCALE_CONSTRAINT_BOTTOM,
                    MOE_HALF_SCALE_BACKGROUND_COLOR, MOE_NORMAL_SCALE_BACKGROUND_COLOR,
                    MOE_ANIM_DURATION
                )
                // to maximise after half minimise
                val maximiseAnim = buildAnimSet(
                    mediaContainer,
                    MOE_HALF_SCALE_CONSTRAINT_LEFT,
                    MOE_HALF_SCALE_CONSTRAINT_TOP,
                    0f, 0f, 0f, 0f,
                    MOE_NORMAL_SCALE_BACKGROUND_COLOR,
                    MOE_NORMAL_SCALE_BACKGROUND_COLOR,
                    MOE_ANIM_DURATION
                )
                //Set a listener on the half restore anim so that maximise can start after it ends
                minimiseAnim.addListener(object : AnimatorListenerAdapter() {
                    // The second animation waits for the first: the state and the media size
                    // switch to fullscreen here, and only then does maximiseAnim start.
                    override fun onAnimationEnd(animation: Animator) {
                        currentDisplaySize = DisplaySize.FULLSCREEN
                        val newDimension =
                            viewTransformer.getHomeModalDimensionsFullscreen(primaryContainer)
                        DeviceUtils.setDimension(mediaView, newDimension)
                        mediaView.requestLayout()
                        (mediaView.parent as FrameLayout).requestLayout()
                        controller.requestLayout()
                        maximiseAnim.start()
                    }
                })
                minimiseAnim.start()
            } else {
                // Cancels any scheduled hide before changing the state, as the maximise handler
                // does.
                runnable?.let { handler?.removeCallbacks(it) }
                currentDisplaySize = DisplaySize.MINIMISED
                val newDimension =
                    viewTransformer.getHomeModalDimensionsFullscreen(primaryContainer)
                DeviceUtils.setDimension(mediaView, newDimension)
                mediaView.requestLayout()
                (mediaView.parent as FrameLayout).requestLayout()
                controller.requestLayout()
                toggleMediaController(controller, true)
            }
        }
        // Starts hidden and appears only after a long press on the maximise button.
        minimiseButton.visibility = View.GONE
        controller.addView(minimiseButton)
        maximiseButton.setOnLongClickListener {
            minimiseButton.visibility = View.VISIBLE
            // Returning true consumes the long press, so the same touch does not also deliver a
            // click to the maximise button.
            true
        }
    }

    /**
     * Fetch the Media View Layout Params.
     */
    private fun getButtonLayoutParams(buttonSize: Int): FrameLayout.LayoutParams {
        // 48 dp at densityScale 1.5 gives 72 px for both the width and the height.
        val pxScaledButtonWidth = (buttonSize * densityScale).toInt()
        return FrameLayout.LayoutParams(pxScaledButtonWidth, pxScaledButtonWidth)
    }

    /**
     * Shows the media controller and hides it again after a delay,
     * or hides it right away on a user tap while it is visible.
     */
    protected fun toggleMediaController(controller: View, isUserInitiated: Boolean) {
        // A hidden controller is shown, and a new Handler on the main looper is set to hide it
        // after 1500 ms. handler and runnable are overwritten with these new objects.
        if (controller.visibility != View.VISIBLE) {
            controller.visibility = View.VISIBLE
            handler = Handler(Looper.getMainLooper())
            runnable = Runnable { controller.visibility = View.GONE }
            runnable?.let { handler?.postDelayed(it, CONTROLLER_HIDE_INTERVAL) }
        } else if (isUserInitiated) {
            // A visible controller is hidden only on a user tap, which also removes the pending
            // hide. A call that is not user-initiated changes nothing while the controller is
            // visible.
            controller.visibility = View.GONE
            runnable?.let { handler?.removeCallbacks(it) }
        }
    }
}
