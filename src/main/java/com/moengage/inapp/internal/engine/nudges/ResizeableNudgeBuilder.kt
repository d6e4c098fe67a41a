package com.moengage.inapp.internal.engine.nudges

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize

// Controller Related Helper Variables
private const val CONTROLLER_BUTTON_SIZE = 48
/**
 * Button size and padding are in dp and multiplied by densityScale before use.
 */
private const val CONTROLLER_BUTTON_PADDING = 8
private const val CONTROLLER_HIDE_INTERVAL = 1500L // in ms

private const val RESIZEABLE_NUDGES_DEFAULT_ANIMATION_DURATION = 300L

internal abstract class ResizeableNudgeBuilder internal constructor(
    sdkInstance: SdkInstance,
    context: Context,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    densityScale: Float
) : MediaNudgeBuilder(
    sdkInstance, context, viewCreationMeta, payload, densityScale
) {
    /**
     * These hold only the most recently scheduled auto-hide. Each showMediaController call that
     * shows the controller replaces both.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * To set the display state of the controller (MAXIMISED or MINIMISED)
     */
    protected fun attachDisplaySizeControllers(
        primaryContainer: RelativeLayout,
        mediaContainer: FrameLayout,
        mediaDimension: ViewDimension,
        displaySize: DisplaySize?,
        controllerContainer: FrameLayout,
        mediaView: View
    ) {
        // The maximise button is built first because the minimise button is revealed by a long
        // press on it. Both sit at END in the same container.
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
        val layoutParams = getButtonLayoutParams(CONTROLLER_BUTTON_SIZE)
        // Example: at densityScale 3.0, the 8 dp padding becomes 24 px and the 48 dp button
        // becomes 144 px.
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
            // tapped, so the user-initiated showMediaController below hides it.
            runnable?.let { handler?.removeCallbacks(it) }
            currentDisplaySize = DisplaySize.MAXIMISED
            val newDimension =
                viewTransformer.getHomeModalDimensionsMinimised(primaryContainer, mediaDimension)
            DeviceUtils.setDimension(mediaView, newDimension)
            mediaView.requestLayout()
            (mediaView.parent as FrameLayout).requestLayout()
            controller.requestLayout()
            showMediaController(controller, true)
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
        minimiseButton.setOnClickListener {
            // From MINIMISED the container shrinks to half scale, switches to fullscreen
            // dimensions at the end of that animation, then animates back to full scale.
            if (currentDisplaySize == DisplaySize.MINIMISED) {
                // transparent background anim
                this.betweenAnimationsStarted = true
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
                    // Resizing at the end of the shrink hides the size jump behind the half-scale
                    // state. The restore animation starts only after the new layout is requested.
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
                // From any other size, the pending auto-hide is dropped and the state becomes
                // MINIMISED without animation.
                runnable?.let { handler?.removeCallbacks(it) }
                currentDisplaySize = DisplaySize.MINIMISED
                val newDimension =
                    viewTransformer.getHomeModalDimensionsFullscreen(primaryContainer)
                DeviceUtils.setDimension(mediaView, newDimension)
                mediaView.requestLayout()
                (mediaView.parent as FrameLayout).requestLayout()
                controller.requestLayout()
                showMediaController(controller, true)
            }
        }
        // The minimise button stays hidden until the maximise button is long-pressed.
        minimiseButton.visibility = View.GONE
        controller.addView(minimiseButton)
        maximiseButton.setOnLongClickListener {
            minimiseButton.visibility = View.VISIBLE
            // Returning true consumes the long press, so the maximise click handler does not also
            // fire.
            true
        }
    }

    /**
     * Fetch the Media View Layout Params.
     */
    private fun getButtonLayoutParams(buttonSize: Int): FrameLayout.LayoutParams {
        val pxScaledButtonWidth = (buttonSize * densityScale).toInt()
        return FrameLayout.LayoutParams(pxScaledButtonWidth, pxScaledButtonWidth)
    }

    /**
     * Shows the media controller and hides it again after a delay,
     * or hides it right away on a user tap while it is visible.
     */
    protected fun showMediaController(controller: View, isUserInitiated: Boolean) {
        // Hidden: the controller is shown and a hide is scheduled after 1500 ms on the main
        // thread. Visible and user-initiated: it is hidden and the scheduled hide is cancelled.
        // Visible and not user-initiated: nothing changes.
        if (controller.visibility != View.VISIBLE) {
            controller.visibility = View.VISIBLE
            handler = Handler(Looper.getMainLooper())
            runnable = Runnable { controller.visibility = View.GONE }
            runnable?.let { handler?.postDelayed(it, CONTROLLER_HIDE_INTERVAL) }
        } else if (isUserInitiated) {
            controller.visibility = View.GONE
            runnable?.let { handler?.removeCallbacks(it) }
        }
    }
}
