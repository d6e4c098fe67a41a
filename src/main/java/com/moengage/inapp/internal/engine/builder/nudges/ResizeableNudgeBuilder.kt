/*
 * Builds the shared controls and the resize animation for nudges whose media can switch between a
 * minimised and a fullscreen display size. Subclasses create the view through createView.
 * attachDisplaySizeControllers adds a fullscreen button and a minimise button, and each click
 * builds an AnimatorSet through getResizeValueAnimator that resizes the primary container, the
 * media container with its parent, and the media view together. Animation start and end are passed
 * through onDisplaySizeChangeStart and onDisplaySizeChangeEnd to the single listener in
 * onInAppDisplaySizeChangeListener, which handleBackgroundImageForResizeableNudge installs to show
 * or hide a background image. showMediaController, getControllerButton and handleAudioController
 * cover controller fading, button creation and the mute toggle.
 */
package com.moengage.inapp.internal.engine.builder.nudges

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import com.moengage.campaigns.core.internal.utils.isTalkbackEnabled
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.generateBitmapFromRes
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.utils.getFullScreenViewDimension
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.getUnspecifiedViewDimension
import com.moengage.inapp.internal.listeners.OnInAppDisplaySizeChangeListener
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.InAppStaticImageType
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle

/**
 * Concrete nudges implement createView. Every method here reads the context, density scale,
 * payload and logger from widgetBuilderMeta.
 */
internal abstract class ResizeableNudgeBuilder(widgetBuilderMeta: WidgetBuilderMeta) :
    NudgeBuilder(widgetBuilderMeta) {

    private val tag = "${MODULE_TAG}ResizeableNudgeBuilder"

    /**
     * Holds at most one listener, so each call to handleBackgroundImageForResizeableNudge replaces
     * the previous one, and only the last image passed receives size-change callbacks.
     */
    private var onInAppDisplaySizeChangeListener: OnInAppDisplaySizeChangeListener? = null

    /**
     * In this class it is assigned only by the two controller click handlers. Being lateinit,
     * reading it before any assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var currentDisplaySize: DisplaySize

    /**
     * Concrete nudges implement this and may throw CouldNotCreateViewException or
     * VideoNotFoundException, which callers have to handle.
     */
    @Throws(CouldNotCreateViewException::class, VideoNotFoundException::class)
    abstract fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): View

    /**
     * Ties the background image's visibility to the display size. The image is hidden while
     * minimised and visible only once a resize toward fullscreen has started.
     */
    fun handleBackgroundImageForResizeableNudge(
        containerStyle: ContainerStyle,
        imageView: ImageView
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag handleBackgroundImageForResizeableNudge() : "
        }

        // A nudge that starts minimised shows no background image from the outset.
        if (containerStyle.displaySize == DisplaySize.MINIMISED) {
            imageView.visibility = View.GONE
        }

        // Registering here replaces any listener set earlier.
        setOnInAppDisplaySizeChangeListener(object : OnInAppDisplaySizeChangeListener {
            override fun onDisplaySizeChangeEnd(currentDisplaySize: DisplaySize) {
                widgetBuilderMeta.sdkInstance.logger.log {
                    "$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeEnd(): " +
                        "currentDisplaySize: $currentDisplaySize"
                }
                // The end callback only hides the image. When fullscreen is reached, the
                // visibility set at the start of the animation is kept.
                if (currentDisplaySize == DisplaySize.MINIMISED) {
                    imageView.visibility = View.GONE
                }
            }

            override fun onDisplaySizeChangeStart(currentDisplaySize: DisplaySize) {
                widgetBuilderMeta.sdkInstance.logger.log {
                    "$tag handleBackgroundImageForResizeableNudge() : onDisplaySizeChangeStart(): " +
                        "currentDisplaySize: $currentDisplaySize"
                }

                // The start callback receives the size being left (see the click handlers).
                // Leaving MINIMISED means the nudge is growing, so the image appears. Leaving
                // FULLSCREEN hides it before the shrink runs.
                imageView.visibility = if (currentDisplaySize == DisplaySize.MINIMISED) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        })

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag handleBackgroundImageForResizeableNudge() : completed"
        }
    }

    private fun setOnInAppDisplaySizeChangeListener(listener: OnInAppDisplaySizeChangeListener?) {
        this.onInAppDisplaySizeChangeListener = listener
    }

    /**
     * Fades a controller view in. When autoDismiss is set and TalkBack is off, it fades the view
     * out again after 1500 ms.
     */
    fun showMediaController(controllerView: View, autoDismiss: Boolean) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag showMediaController(): "
        }

        // An already visible controller is left alone, so repeated calls neither restart the
        // fade-in nor queue extra delayed dismissals.
        if (controllerView.visibility == View.VISIBLE)
            return

        val animation = AnimationUtils.loadAnimation(widgetBuilderMeta.context, R.anim.fade_in)
        animation.duration = 300
        // fillAfter keeps the fade-in's end state applied after the 300 ms animation finishes.
        animation.fillAfter = true

        controllerView.animation = animation
        controllerView.visibility = View.VISIBLE

        // With TalkBack enabled, the controller is never hidden automatically.
        if (autoDismiss && !isTalkbackEnabled(widgetBuilderMeta.context)) {
            try {
                controllerView.postDelayed({
                    // If the controller was hidden some other way during the 1500 ms wait, nothing
                    // more is done.
                    if (controllerView.visibility == View.GONE)
                        return@postDelayed

                    val currentAnimation =
                        AnimationUtils.loadAnimation(widgetBuilderMeta.context, R.anim.fade_out)
                    currentAnimation.duration = 300
                    // The fade-out's final state is not retained, because the view is set to GONE
                    // immediately afterwards anyway.
                    currentAnimation.fillAfter = false

                    controllerView.animation = currentAnimation
                    controllerView.visibility = View.GONE
                }, 1500)
            } catch (t: Throwable) {
                widgetBuilderMeta.sdkInstance.logger.log(Logger.ERROR, t) {
                    "$tag showMediaController(): "
                }
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag showMediaController(): completed"
        }
    }

    /**
     * Creates a clickable square image button 48 dp on a side, positioned by gravity, with 8 dp
     * padding. For example, at densityScale 2.0 the button is 96 px with 16 px padding on each
     * side, which leaves 64 px for the icon. It throws IllegalStateException when the drawable
     * cannot be turned into a bitmap.
     */
    fun getControllerButton(
        @GravityInt gravity: Int,
        @DrawableRes resId: Int
    ): ImageView {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getControllerButton() : "
        }

        val imageBitmap =
            widgetBuilderMeta.sdkInstance.generateBitmapFromRes(widgetBuilderMeta.context, resId)
                ?: throw IllegalStateException("getControllerButton() : Couldn't create controller button," + " imageBitmap is null.")

        val imageView = ImageView(widgetBuilderMeta.context)

        val buttonSize = (48 * widgetBuilderMeta.densityScale).toInt()
        val imageDimension = ViewDimension(buttonSize, buttonSize)

        imageView.setImageBitmap(imageBitmap)

        // The params are FrameLayout.LayoutParams, so the gravity takes effect only when the
        // button is added to a FrameLayout such as the controller container.
        val layoutParams = FrameLayout.LayoutParams(
            imageDimension.width,
            imageDimension.height
        )

        layoutParams.gravity = gravity
        val padding = (8 * widgetBuilderMeta.densityScale).toInt()
        imageView.setPadding(padding, padding, padding, padding)
        imageView.layoutParams = layoutParams
        imageView.isClickable = true

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getControllerButton() : completed"
        }

        return imageView
    }

    /**
     * Exactly one of the two buttons is visible: the off button when muted, the on button
     * otherwise.
     */
    fun handleAudioController(
        isMute: Boolean,
        audioOffButton: View,
        audioOnButton: View
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag handleAudioController(): isMute=$isMute"
        }

        if (isMute) {
            audioOffButton.visibility = View.VISIBLE
            audioOnButton.visibility = View.GONE
        } else {
            audioOffButton.visibility = View.GONE
            audioOnButton.visibility = View.VISIBLE
        }
    }

    /**
     * Adds both resize buttons at the same bottom-end spot of controllerContainer and shows only
     * the one that leads away from displaySize. Each click builds a new animator and swaps which
     * button is visible once the animation ends.
     */
    fun attachDisplaySizeControllers(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize,
        controllerContainer: FrameLayout,
        mediaView: View
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag addScreenControllers(): Will try to add displaySize controllers to media controller"
        }

        val fullscreenController =
            getControllerButton(Gravity.BOTTOM or Gravity.END, R.drawable.moengage_inapp_fullscreen)

        // If the payload has no accessibility entry for this image type, the content description
        // becomes null.
        fullscreenController.contentDescription =
            widgetBuilderMeta.payload.staticImagesAccessibilityData[InAppStaticImageType.MAXIMIZE]?.contentDescription

        val minimiseController =
            getControllerButton(Gravity.BOTTOM or Gravity.END, R.drawable.moengage_inapp_minimise)

        minimiseController.contentDescription =
            widgetBuilderMeta.payload.staticImagesAccessibilityData[InAppStaticImageType.MINIMIZE]?.contentDescription

        // Grows the nudge to fullscreen, reporting MINIMISED at the start and FULLSCREEN at the
        // end.
        fullscreenController.setOnClickListener {
            val animator = getResizeValueAnimator(
                primaryContainer,
                mediaContainer,
                mediaDimension,
                DisplaySize.FULLSCREEN,
                mediaView
            )
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                // The start event carries the size that is being left.
                override fun onAnimationStart(animator: Animator) {
                    onDisplaySizeChangeStart(DisplaySize.MINIMISED)
                }

                override fun onAnimationEnd(anim: Animator) {
                    // After growing, the container is pinned to the top and its animated pixel
                    // height is replaced by MATCH_PARENT. The cast requires the primary container
                    // to sit in a FrameLayout.
                    val layoutParams = primaryContainer.layoutParams as FrameLayout.LayoutParams
                    layoutParams.gravity = layoutParams.gravity or Gravity.TOP
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    primaryContainer.layoutParams = layoutParams

                    // The media container's parent is stretched to full height as well, so it
                    // matches the primary container.
                    val mediaParent = mediaContainer.parent as View

                    mediaParent.layoutParams.let {
                        it.height = ViewGroup.LayoutParams.MATCH_PARENT
                        mediaParent.layoutParams = it
                    }

                    fullscreenController.visibility = View.GONE
                    minimiseController.visibility = View.VISIBLE
                    // Here animator is the AnimatorSet from the enclosing click handler, not the
                    // callback parameter, so the listener detaches itself from that set.
                    animator.removeListener(this)
                    onDisplaySizeChangeEnd(DisplaySize.FULLSCREEN)
                    // The media view is re-centred within its container after the final layout
                    // change.
                    val params = mediaView.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.CENTER
                    mediaView.layoutParams = params
                }

                override fun onAnimationCancel(animator: Animator) {
                }
            })
            animator.start()
            // This is updated as soon as start() is called, so during the 300 ms animation it
            // already reports the target size.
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
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                    // Before the shrink begins, the gravity derived from the payload position is
                    // applied to the container's params, replacing the TOP gravity set after
                    // growing.
                    setLayoutGravity(
                        widgetBuilderMeta.sdkInstance,
                        primaryContainer.layoutParams as FrameLayout.LayoutParams,
                        widgetBuilderMeta.payload.position
                    )
                    onDisplaySizeChangeStart(DisplaySize.FULLSCREEN)
                }

                // No height reset is needed here, because the container updates already set
                // WRAP_CONTENT heights on every frame while shrinking.
                override fun onAnimationEnd(anim: Animator) {
                    minimiseController.visibility = View.GONE
                    fullscreenController.visibility = View.VISIBLE
                    animator.removeListener(this)
                    onDisplaySizeChangeEnd(DisplaySize.MINIMISED)
                    val params = mediaView.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.CENTER
                    mediaView.layoutParams = params
                }

                override fun onAnimationCancel(animator: Animator) {
                }
            })
            animator.start()
            currentDisplaySize = DisplaySize.MINIMISED
        }
        controllerContainer.addView(minimiseController)

        // Sets the initial button state: the visible button is the one that switches to the other
        // size. The when covers both DisplaySize values.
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

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag addScreenControllers(): displaySize controllers added successfully. Default displaySize: $displaySize"
        }
    }

    /**
     * Interpolates linearly between the two dimensions. For example, with an initial width of 400,
     * a target of 1000 and fraction 0.5, the width is 400 + 600 * 0.5 = 700. When shrinking, the
     * heights of the media parent and the primary container stay WRAP_CONTENT so they fit their
     * content, while the media container itself always gets the pixel height.
     */
    private fun updateContainerAnimatedDimension(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        fraction: Float,
        animateToDisplaySize: DisplaySize
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): will update the dimension for fraction=$fraction and animating to displaySize: $animateToDisplaySize"
        }
        val currentWidth = (initialViewDimension.width +
            (targetViewDimension.width - initialViewDimension.width) * fraction).toInt()
        val currentHeight = (initialViewDimension.height +
            (targetViewDimension.height - initialViewDimension.height) * fraction).toInt()

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight"
        }

        // These params objects are changed in place and are not reassigned to the views here.
        mediaContainer.layoutParams.let {
            it.width = currentWidth
            it.height = currentHeight
            val mediaParent = mediaContainer.parent as View
            mediaParent.layoutParams.let { params ->
                params.width = currentWidth
                params.height = if (animateToDisplaySize == DisplaySize.FULLSCREEN) {
                    currentHeight
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }

        primaryContainer.layoutParams.let {
            it.width = currentWidth
            it.height = if (animateToDisplaySize == DisplaySize.FULLSCREEN) {
                currentHeight
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateContainerAnimatedDimension(): updated dimensions for fraction=$fraction and animating to displaySize: $animateToDisplaySize"
        }
    }

    /**
     * Applies the same linear interpolation to a single view, keeps it centred, and reassigns its
     * params. The view's params must be FrameLayout.LayoutParams.
     */
    private fun updateViewAnimatedDimension(
        view: View,
        initialViewDimension: ViewDimension,
        targetViewDimension: ViewDimension,
        fraction: Float
    ) {
        val currentWidth = (initialViewDimension.width +
            (targetViewDimension.width - initialViewDimension.width) * fraction).toInt()
        val currentHeight = (initialViewDimension.height +
            (targetViewDimension.height - initialViewDimension.height) * fraction).toInt()

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag updateViewAnimatedDimension(): currentWidth= $currentWidth currentHeight=$currentHeight"
        }

        view.layoutParams.let {
            (it as FrameLayout.LayoutParams).let { params ->
                params.gravity = Gravity.CENTER
                params.width = currentWidth
                params.height = currentHeight
            }
            view.layoutParams = it
        }
    }

    /**
     * Computes the start and target sizes and returns a 300 ms AnimatorSet of two 0-to-1 animators
     * with accelerate-decelerate timing. The caller attaches listeners and calls start().
     */
    @Throws(CouldNotCreateViewException::class)
    fun getResizeValueAnimator(
        primaryContainerLayout: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize,
        mediaView: View
    ): AnimatorSet {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): will try build animator according to displaySize=$displaySize"
        }

        val primaryContainer = widgetBuilderMeta.payload.primaryContainer

        val initialContainerDimension = ViewDimension(
            primaryContainerLayout.layoutParams.width,
            primaryContainerLayout.layoutParams.height
        )
        // A WRAP_CONTENT height is replaced by the measured height, so interpolation starts from a
        // pixel value.
        if (initialContainerDimension.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            initialContainerDimension.height =
                getUnspecifiedViewDimension(primaryContainerLayout).height
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): initial view dimension=$initialContainerDimension"
        }

        val fullScreenMediaDimension =
            getFullScreenViewDimension(widgetBuilderMeta.viewCreationMeta, primaryContainer.style)
        // Scales the height to keep the media's aspect ratio at the fullscreen width. For example,
        // 1280x720 media at a width of 1080 gives 720 * 1080 / 1280 = 607 (integer division).
        // mediaDimension.width must be non-zero.
        fullScreenMediaDimension.height =
            (mediaDimension.height * fullScreenMediaDimension.width) / mediaDimension.width

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): fullscreen video dimension=$fullScreenMediaDimension"
        }

        val minimisedMediaDimension =
            getViewDimensionsFromPercentage(widgetBuilderMeta.viewCreationMeta.deviceDimensions, primaryContainer.style)

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): minimised video dimension=$minimisedMediaDimension"
        }

        // The same aspect-ratio scaling is applied at the minimised width taken from the style's
        // percentages.
        minimisedMediaDimension.height =
            (mediaDimension.height * minimisedMediaDimension.width) / mediaDimension.width

        // The container target uses the unscaled dimensions, so its height can differ from the
        // media view's scaled height.
        val targetContainerDimension = when (displaySize) {
            DisplaySize.FULLSCREEN -> getFullScreenViewDimension(widgetBuilderMeta.viewCreationMeta, primaryContainer.style)

            DisplaySize.MINIMISED ->
                getViewDimensionsFromPercentage(widgetBuilderMeta.viewCreationMeta.deviceDimensions, primaryContainer.style)
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): target view dimension=$targetContainerDimension"
        }

        // This animator drives the primary container, the media container and the container's
        // parent.
        val containerValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        containerValueAnimator.addUpdateListener { animation: ValueAnimator ->
            updateContainerAnimatedDimension(
                primaryContainerLayout,
                mediaContainer,
                initialContainerDimension,
                targetContainerDimension,
                animation.animatedFraction,
                displaySize
            )
        }

        // The media view always animates between the two scaled sizes in the direction given by
        // displaySize, whatever size it currently has.
        val mediaValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        mediaValueAnimator.addUpdateListener { animation: ValueAnimator ->
            when (displaySize) {
                DisplaySize.FULLSCREEN -> updateViewAnimatedDimension(
                    mediaView,
                    minimisedMediaDimension,
                    fullScreenMediaDimension,
                    animation.animatedFraction
                )

                DisplaySize.MINIMISED -> updateViewAnimatedDimension(
                    mediaView,
                    fullScreenMediaDimension,
                    minimisedMediaDimension,
                    animation.animatedFraction
                )
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getResizeValueAnimator(): completed"
        }

        val animatorSet = AnimatorSet()

        // Both animators share one interpolator and one duration, so the container and the media
        // view change size in step.
        animatorSet.playTogether(containerValueAnimator, mediaValueAnimator)
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.duration = 300

        return animatorSet
    }

    /**
     * These are open hooks. By default they forward to the registered listener and do nothing when
     * none is set.
     */
    open fun onDisplaySizeChangeStart(displaySize: DisplaySize) {
        onInAppDisplaySizeChangeListener?.onDisplaySizeChangeStart(displaySize)
    }

    open fun onDisplaySizeChangeEnd(displaySize: DisplaySize) {
        onInAppDisplaySizeChangeListener?.onDisplaySizeChangeEnd(displaySize)
    }

    /**
     * Evaluated on every access. It throws CouldNotCreateViewException when the primary
     * container's style has no displaySize.
     */
    val displaySize: DisplaySize
        get() {
            val primaryContainerStyle = primaryContainerStyle

            if (primaryContainerStyle.displaySize == null) {
                throw CouldNotCreateViewException("'displaySize' is not defined for primary container.")
            }

            return primaryContainerStyle.displaySize
        }

    /**
     * The cast throws ClassCastException if the primary container's style is not a ContainerStyle.
     */
    val primaryContainerStyle: ContainerStyle
        get() {
            val primaryContainer = widgetBuilderMeta.payload.primaryContainer
            return primaryContainer.style as ContainerStyle
        }
}
