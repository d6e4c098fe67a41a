/*
 * Builds the image or GIF body of a resizable nudge. createView wraps the given ImageView in a
 * FrameLayout and stacks a controller overlay on it, built by getImageController, which passes the
 * primary container, the image container, the image's layout size and the current display size to
 * the inherited attachDisplaySizeControllers. The overlay starts GONE and goes to the inherited
 * showMediaController once on creation and again on each tap of the container. When a size change
 * ends at FULLSCREEN and a GIF file was supplied, the GIF is loaded into the same ImageView, once
 * only, guarded by shouldReloadGif.
 */
package com.moengage.inapp.internal.engine.builder.nudges

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.loadGifOnMainThread
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ImageStyle
import java.io.File

internal class ImageNudgeBuilder(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val imageView: ImageView,
    private val gifFile: File?,
    private val style: ImageStyle
) : ResizeableNudgeBuilder(widgetBuilderMeta) {

    private val tag = "${MODULE_TAG}ImageNudgeBuilder"

    /**
     * Turned false on the first FULLSCREEN reload so later expansions keep the GIF already loaded;
     * nothing in this class sets it back to true.
     */
    private var shouldReloadGif = true

    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): FrameLayout {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createView() : will create image view"
        }
        var imageViewContainer = FrameLayout(widgetBuilderMeta.context)
        imageViewContainer.addView(imageView)
        // currentDisplaySize is set from the inherited displaySize before the controllers are
        // built, so the controllers are made for the size the nudge starts at.
        currentDisplaySize = displaySize
        // The imageView must already have layoutParams, because their width and height are read
        // here to size the controllers; a null layoutParams throws at this call.
        val mediaController = getImageController(
            primaryContainerLayout,
            imageViewContainer,
            ViewDimension(imageView.layoutParams.width, imageView.layoutParams.height),
            currentDisplaySize,
            imageView
        )
        imageViewContainer.apply {
            // Added after the image, so the overlay draws on top of it inside the FrameLayout.
            addView(mediaController)
            setOnClickListener { showMediaController(mediaController, true) }
            showMediaController(mediaController, true)
            // The weight of 0.9 only takes effect when the parent is a LinearLayout; otherwise the
            // container just matches its parent in both axes.
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                ).apply { weight = 0.9f }
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createView() : completed"
        }
        return imageViewContainer
    }

    private fun getImageController(
        primaryContainer: RelativeLayout,
        imageContainer: FrameLayout,
        imageDimension: ViewDimension,
        displaySize: DisplaySize,
        imageView: ImageView
    ): FrameLayout {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getImageController(): Will create the image/gif controller"
        }

        val controllerContainer = FrameLayout(widgetBuilderMeta.context)
        attachDisplaySizeControllers(
            primaryContainer,
            imageContainer,
            imageDimension,
            displaySize,
            controllerContainer,
            imageView
        )
        controllerContainer.run {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.BOTTOM }
            // Starts hidden; showMediaController in createView is only called after this method
            // returns.
            visibility = View.GONE
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getImageController(): Will create the image/gif controller"
        }
        return controllerContainer
    }

    override fun onDisplaySizeChangeStart(displaySize: DisplaySize) {
        super.onDisplaySizeChangeStart(displaySize)
    }

    override fun onDisplaySizeChangeEnd(displaySize: DisplaySize) {
        // super runs first, so the base class handles the new size before any GIF reload.
        super.onDisplaySizeChangeEnd(displaySize)
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag onDisplaySizeChangeEnd(): "
        }
        // If the nudge goes MINIMISED to FULLSCREEN with a GIF, the first expansion reloads it and
        // any later one skips it. A static image has a null gifFile and never reloads.
        if (shouldReloadGif && displaySize === DisplaySize.FULLSCREEN && gifFile !== null) {
            widgetBuilderMeta.sdkInstance.logger.log {
                "$tag onDisplaySizeChangeEnd(): reloading gif "
            }
            shouldReloadGif = false
            loadGifOnMainThread(
                widgetBuilderMeta.sdkInstance,
                widgetBuilderMeta.context,
                imageView,
                gifFile,
                style.border,
                widgetBuilderMeta.densityScale
            )
        }
    }
}
