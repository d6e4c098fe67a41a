/*
 * Builds the image body of a resizeable image nudge by placing the supplied ImageView in a
 * FrameLayout together with an overlay of display-size controller buttons. The overlay comes from
 * attachDisplaySizeControllers in the parent builder. It starts hidden, fades in once when the
 * view is created and again on each tap of the container, and then hides itself after a delay. The
 * finished container fills its LinearLayout parent.
 */
package com.moengage.inapp.internal.engine.nudges

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import android.content.Context

/**
 * The caller creates the image view, and its layout params must already be set, because createView
 * reads their width and height as the media size used for resizing.
 */
internal class ImageNudgeBuilder(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    densityScale: Float,
    private val imageView: ImageView
) : ResizeableNudgeBuilder(
    sdkInstance, context, viewCreationMeta, payload, densityScale
) {

    private val tag = "InApp_8.6.0_ImageNudgeBuilder"

    /**
     * The image is added first and the controller overlay second, so the FrameLayout draws the
     * overlay above the image.
     */
    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): FrameLayout {
        sdkInstance.logger.log { "$tag createView() : will create image view" }
        val imageViewContainer = FrameLayout(context)
        imageViewContainer.addView(imageView)
        // Assigns the lateinit field before any controller button can be tapped, since the resize
        // click handlers read and overwrite it.
        currentDisplaySize = displaySize
        // The image's layout width and height are captured here and later set the aspect ratio in
        // getResizeValueAnimator, which divides by that width.
        val mediaController = getImageController(
            primaryContainerLayout,
            imageViewContainer,
            ViewDimension(
                imageView.layoutParams.width,
                imageView.layoutParams.height
            ),
            currentDisplaySize,
            imageView
        )
        imageViewContainer.addView(mediaController)
        // Because showMediaController returns early while the controller is visible, a tap only
        // shows it again after the auto-hide has run.
        imageViewContainer.setOnClickListener {
            showMediaController(mediaController, true)
        }
        showMediaController(mediaController, true)
        val imageViewContainerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        // The weight only takes effect when a LinearLayout parent shares space among weighted
        // children.
        imageViewContainerParams.weight = 0.9f

        imageViewContainer.layoutParams = imageViewContainerParams
        sdkInstance.logger.log { "$tag createView() : completed" }
        return imageViewContainer

    }

    private fun getImageController(
        primaryContainer: RelativeLayout,
        imageContainer: FrameLayout,
        imageDimension: ViewDimension,
        displaySize: DisplaySize,
        imageView: ImageView
    ): FrameLayout {
        sdkInstance.logger.log { "$tag getImageController(): Will create the image/gif controller" }
        // Holds both resize buttons, fills the image container and is aligned to the bottom.
        val controllerContainer = FrameLayout(context)
        // creates row with expand, shrink
        attachDisplaySizeControllers(
            primaryContainer, imageContainer, imageDimension, displaySize,
            controllerContainer, imageView
        )
        val layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.BOTTOM
        controllerContainer.layoutParams = layoutParams
        // Starts GONE so that the following showMediaController call passes its visibility check
        // and fades the overlay in.
        controllerContainer.visibility = View.GONE
        sdkInstance.logger.log { "$tag getImageController(): Will create the image/gif controller" }
        return controllerContainer
    }
}
