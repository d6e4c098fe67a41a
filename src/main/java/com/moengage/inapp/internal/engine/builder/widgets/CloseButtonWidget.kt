/*
 * Builds the in-app close button as a clickable ImageView. The image is loaded for the campaign
 * from the component's content through InAppFileManager, and the bundled moengage_inapp_close
 * drawable is used when there is no content or nothing is loaded. The view size, padding and image
 * size come from fixed constants multiplied by densityScale.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.engine.getScaledBitmap
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.repository.InAppFileManager

/**
 * The three sizes are scaled by densityScale. At 2.0, the view is 84 px square with 12 px padding
 * per side, leaving 60 px for a 48 px bitmap.
 */
private const val CLOSE_BUTTON_SIZE = 42

private const val CLOSE_BUTTON_PADDING = 6

private const val CLOSE_BUTTON_IMAGE_SIZE = 24

internal class CloseButtonWidget(widgetBuilderMeta: WidgetBuilderMeta) :
    BaseWidget(widgetBuilderMeta) {

    private val tag = "InApp_8.8.0_CloseButtonWidget"

    override fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag create() : Will create close button.$widget" }
        // Null content skips the file lookup entirely and leaves imageBitmap null, which triggers
        // the fallback below.
        var imageBitmap = widget.component.content?.let {
            val repository =
                InAppFileManager(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance)
            repository.getImageFromUrl(
                widgetBuilderMeta.context,
                it,
                widgetBuilderMeta.payload.campaignId
            )
        }
        // The bundled drawable is also used when a content URL is present but the lookup returns
        // no bitmap.
        if (imageBitmap == null) {
            imageBitmap =
                BitmapFactory.decodeResource(
                    widgetBuilderMeta.context.resources,
                    R.drawable.moengage_inapp_close
                )
        }

        val dimension =
            (CLOSE_BUTTON_SIZE * widgetBuilderMeta.densityScale).toInt()
        val viewDimension = ViewDimension(dimension, dimension)
        val imageSize =
            (CLOSE_BUTTON_IMAGE_SIZE * widgetBuilderMeta.densityScale).toInt()
        val imageView = ImageView(widgetBuilderMeta.context)
            .apply {
                setImageBitmap(
                    imageBitmap?.let {
                        widgetBuilderMeta.sdkInstance.logger.log { "$tag create(): scaling close button." }
                        getScaledBitmap(
                            it,
                            ViewDimension(imageSize, imageSize)
                        )
                    }
                )
            }
        // RelativeLayout params with only width and height set; no position rules are added here.
        val layoutParams = RelativeLayout.LayoutParams(viewDimension.width, viewDimension.height)
        val padding = (CLOSE_BUTTON_PADDING * widgetBuilderMeta.densityScale).toInt()
        val spacing = Spacing(padding, padding, padding, padding)
        imageView.setPadding(spacing.left, spacing.top, spacing.right, spacing.bottom)
        imageView.layoutParams = layoutParams

        // The view is made clickable, but no click listener is set in this method.
        imageView.isClickable = true
        widgetBuilderMeta.sdkInstance.logger.log { "$tag create() : widget: $widget creation completed" }
        return imageView
    }
}
