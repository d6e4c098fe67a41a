/*
 * Builds the view for an in-app image component by loading either a static bitmap or a GIF from
 * the campaign's downloaded files. create checks for Glide, gets a target size from
 * getImageDimensions, then lets loadBitmap or loadGif size the ImageView to keep the image's
 * aspect ratio before applying gravity, margins and padding. The ViewDimension from
 * getImageDimensions is changed in place by the loaders, so its height is final only after
 * loading. A GIF is resizeable when the primary container style has a display size; it is then
 * centered and handed, with its file, to ImageNudgeBuilder, whose view is returned instead.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.builder.nudges.ImageNudgeBuilder
import com.moengage.inapp.internal.engine.getScaledBitmap
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.utils.getFullScreenViewDimension
import com.moengage.inapp.internal.engine.utils.getPrimaryContainerStyle
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.engine.utils.transformPadding
import com.moengage.inapp.internal.exceptions.ImageNotFoundException
import com.moengage.inapp.internal.hasRequiredGlideClasses
import com.moengage.inapp.internal.loadGifOnMainThread
import com.moengage.inapp.internal.loadImage
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.ImageStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import java.io.File

/**
 * primaryContainer is used only for resizeable GIFs, where it is passed to
 * ImageNudgeBuilder.createView.
 */
internal class ImageWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val primaryContainer: RelativeLayout
) : BaseWidget(widgetBuilderMeta) {

    private val tag = "${MODULE_TAG}ImageWidget"

    /**
     * Returns the ImageView itself, or the container built by ImageNudgeBuilder for a resizeable
     * GIF. It throws UnsupportedOperationException without Glide, and ImageNotFoundException when
     * the loaders cannot find the downloaded file.
     */
    override fun create(widget: InAppWidget, parentOrientation: Orientation, toExclude: ViewDimension): View {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : Will create image widget: $widget"
        }
        // The Glide check runs before the content type is known, so static images also fail here
        // when Glide is absent.
        if (!hasRequiredGlideClasses()) {
            widgetBuilderMeta.sdkInstance.logger.log(LogLevel.ERROR) { "$tag create() : Image is of gif type, Glide dependency is missing" }
            throw UnsupportedOperationException("Library support not found: Image and GIF require Glide library.")
        }
        val isGif = widget.component.content != null && CoreUtils.isGif(widget.component.content)
        val containerStyle = getPrimaryContainerStyle(widgetBuilderMeta.payload)
        // A GIF counts as resizeable only when the primary container style carries a displaySize;
        // any other GIF is sized like a static image.
        val isResizeableGif = isGif && containerStyle.displaySize != null
        // The unchecked cast throws ClassCastException if the component's style is not an
        // ImageStyle.
        val imageStyle = widget.component.style as ImageStyle
        val imageDimension: ViewDimension =
            getImageDimensions(isResizeableGif, containerStyle, imageStyle, toExclude)
        val imageView = ImageView(widgetBuilderMeta.context)
        // Holds the downloaded GIF so ImageNudgeBuilder can use it; it stays null for static
        // images.
        var gifFile: File? = null
        if (isGif) {
            gifFile =
                loadGif(imageView, isResizeableGif, widget, imageStyle, imageDimension, imageStyle.border)
        } else {
            loadBitmap(imageView, widget, imageDimension, imageStyle.border)
        }
        // Reads the width and height the loader just set, so loading must come first. They are
        // copied into params of the parent to be, so that gravity can be applied: the resizeable
        // GIF's FrameLayout in ImageNudgeBuilder, else the container's LinearLayout.
        val width = imageView.layoutParams.width
        val height = imageView.layoutParams.height
        // A resizeable GIF is always centered, ignoring the alignment in its style.
        val imgParams = if (isResizeableGif) {
            FrameLayout.LayoutParams(width, height).apply { gravity = Gravity.CENTER }
        } else {
            LinearLayout.LayoutParams(width, height).also { setLayoutGravity(it, parentOrientation, imageStyle) }
        }
        // Style margins and padding are converted against the device dimensions before use.
        val modifiedMargin = transformMargin(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            imageStyle.margin
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : Image marginSpacing: $modifiedMargin"
        }
        imgParams.setMargins(
            modifiedMargin.left, modifiedMargin.top,
            modifiedMargin.right, modifiedMargin.bottom
        )
        imageView.layoutParams = imgParams
        val modifiedPadding = transformPadding(
            imageStyle.padding,
            widgetBuilderMeta.viewCreationMeta.deviceDimensions
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : Image Padding: $modifiedPadding"
        }
        imageView.setPadding(
            modifiedPadding.left,
            modifiedPadding.top,
            modifiedPadding.right,
            modifiedPadding.bottom
        )
        val accessibilityData = widget.component.accessibilityData
        // When there is no accessibility data, the content description is set to null.
        imageView.contentDescription = accessibilityData?.contentDescription
        if (isResizeableGif) {
            widgetBuilderMeta.sdkInstance.logger.log { "$tag create() : resizeable gif, creating container" }
            return ImageNudgeBuilder(
                widgetBuilderMeta,
                imageView,
                gifFile,
                imageStyle
            ).createView(
                parentOrientation,
                primaryContainer,
                toExclude
            )
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : widget: $widget creation completed"
        }
        return imageView
    }

    /**
     * Fetches the bitmap by URL and campaign id and sets the view's size from it. It returns
     * early, leaving layout params unset, when the content is null, and throws when the fetch
     * yields null.
     */
    private fun loadBitmap(
        imageView: ImageView,
        widget: InAppWidget,
        campaignDimension: ViewDimension,
        border: Border?
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadBitmap() : will load bitmap in ImageView."
        }
        if (widget.component.content == null) {
            return
        }
        val fileManager = InAppFileManager(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)
        val bitmap = fileManager.getImageFromUrl(
            widgetBuilderMeta.context,
            widget.component.content,
            widgetBuilderMeta.payload.campaignId
        ) ?: throw ImageNotFoundException("Image download failure")
        val imageDimensions = ViewDimension(bitmap.width, bitmap.height)
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadBitmap() : Image dimensions: $imageDimensions"
        }
        // Keeps the bitmap's aspect ratio at the given width. For example, a 400x200 bitmap with
        // width 300 gets height 200*300/400 = 150. The integer division truncates.
        campaignDimension.height = (imageDimensions.height * campaignDimension.width) / imageDimensions.width
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadBitmap() : Final dimensions: $campaignDimension"
        }
        // These LinearLayout params only carry the size; create replaces them with params of the
        // same width and height that also carry the gravity.
        imageView.layoutParams = LinearLayout.LayoutParams(
            campaignDimension.width, campaignDimension.height
        )
        // The bitmap is scaled to the final box before loadImage applies the border and density
        // scale.
        val scaledBitmap = getScaledBitmap(bitmap, campaignDimension)
        loadImage(
            widgetBuilderMeta.context,
            widgetBuilderMeta.sdkInstance,
            imageView,
            scaledBitmap,
            border,
            widgetBuilderMeta.densityScale,
            false
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadBitmap() : completed"
        }
    }

    /**
     * Returns the downloaded GIF file, or null only when the component has no content.
     */
    private fun loadGif(
        imageView: ImageView,
        isResizeableGif: Boolean,
        widget: InAppWidget,
        imageStyle: ImageStyle,
        campaignDimension: ViewDimension,
        border: Border?
    ): File? {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadGif() : will load gif in ImageView."
        }
        if (widget.component.content == null) {
            return null
        }
        val fileManager = InAppFileManager(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)
        val gifFile = fileManager.getGifFromUrl(widget.component.content, widgetBuilderMeta.payload.campaignId)
        // Both a null result and a file that is missing on disk count as a download failure.
        if (gifFile == null || !gifFile.exists()) {
            throw ImageNotFoundException("Gif Download failure")
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadGif() : Real dimensions: ViewDimension(width:" + imageStyle.realWidth.toInt() + ", height: " + imageStyle.realHeight.toInt()
        }
        // Height comes from the style's realWidth and realHeight, not from the file. For example,
        // real 500x250 with width 300 gives 250*300/500 = 150.0, then 150. toInt truncates any
        // fraction.
        campaignDimension.height = (imageStyle.realHeight * campaignDimension.width / imageStyle.realWidth).toInt()
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadGif() : Final Dimensions: $campaignDimension"
        }
        // A resizeable GIF is stretched with FIT_XY to fill the computed box exactly. Others use
        // FIT_CENTER, which keeps the frame's proportions inside the box.
        if (isResizeableGif) {
            val imageParams = FrameLayout.LayoutParams(
                campaignDimension.width, campaignDimension.height
            )
            imageParams.gravity = Gravity.CENTER
            imageView.layoutParams = imageParams
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            imageView.layoutParams = LinearLayout.LayoutParams(
                campaignDimension.width, campaignDimension.height
            )
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        loadGifOnMainThread(
            widgetBuilderMeta.sdkInstance,
            widgetBuilderMeta.context,
            imageView,
            gifFile,
            border,
            widgetBuilderMeta.densityScale
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag loadGif() : completed"
        }
        return gifFile
    }

    /**
     * Chooses the base size and then subtracts toExclude. FULLSCREEN uses the full-screen
     * dimension of the container, other display sizes use the container style's percentages of the
     * device, and non-resizeable images use the image style's percentages.
     */
    private fun getImageDimensions(
        isResizeableGif: Boolean,
        containerStyle: ContainerStyle,
        style: ImageStyle,
        toExclude: ViewDimension
    ): ViewDimension {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getImageDimensions() : "
        }
        val imageDimension = if (isResizeableGif) {
            if (containerStyle.displaySize === DisplaySize.FULLSCREEN) {
                val dimensions = getFullScreenViewDimension(
                    widgetBuilderMeta.viewCreationMeta,
                    containerStyle
                )
                widgetBuilderMeta.sdkInstance.logger.log {
                    "$tag getImageDimensions(): fullscreen Dimensions: $dimensions"
                }
                dimensions
            } else {
                getViewDimensionsFromPercentage(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    containerStyle
                )
            }
        } else {
            getViewDimensionsFromPercentage(
                widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                style
            )
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag getImageDimensions(): campaign Dimensions:$imageDimension"
        }
        // For example, a base of 1000x800 with toExclude 40x0 gives 960x800. The loaders later
        // recompute the height from this width, so the width is what matters.
        return ViewDimension(
            imageDimension.width - toExclude.width,
            imageDimension.height - toExclude.height
        )
    }
}
