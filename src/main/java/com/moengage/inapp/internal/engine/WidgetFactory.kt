package com.moengage.inapp.internal.engine

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.customrating.CustomRatingComponent
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.RatingType
import com.moengage.inapp.internal.model.style.CustomRatingStyle
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar

/**
 * This class creates the views based on the provided widget properties through Json.
 */
internal class WidgetFactory(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val viewCreationMeta: ViewCreationMeta,
    private val payload: NativeCampaignPayload,
    private val densityScale: Float
) {
    private val tag = "InApp_8.6.0_WidgetCreator"

    /**
     * This method creates the rating bar based on the provided widget properties through Json.
     *
     * @param widget InApp widget Json element.
     * @param parentOrientation orientation of the parent view.
     * @param toExclude padding to exclude from the width of the parent view.
     * @return CustomRatingBar view with the provided properties.
     */
    fun createCustomRatingBar(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): MoECustomRatingBar {
        sdkInstance.logger.log { "$tag createCustomRatingBar() : Will create rating widget: $widget" }
        val ratingBar = MoECustomRatingBar(context, RatingType.STAR)
        ratingBar.setIsIndicator(false)
        // The style must be a CustomRatingStyle and the component below a CustomRatingComponent.
        // Any other type fails the cast with a ClassCastException.
        val widgetStyle = widget.component.style as CustomRatingStyle
        ratingBar.setNumStars(widgetStyle.numberOfRatings)
        // A step of 1.0 limits the rating to whole icons, so a user can pick 3 but not 3.5.
        ratingBar.setStepSize(1.0f)
        val component = widget.component as CustomRatingComponent
        ratingBar.setRatingIcons(component.ratingIcons)
        // The width is a percentage of the device dimensions. The height is realHeight scaled by
        // density and truncated, for example 40 * 2.75 = 110 px.
        val ratingBarDimension = ViewDimension(
            getViewDimensionsFromPercentage(viewCreationMeta.deviceDimensions, widgetStyle).width,
            (densityScale * widgetStyle.realHeight).toInt()
        )
        // For non-intrusive templates the parent's excluded width is subtracted, so the bar fits
        // inside the padded container rather than overflowing it.
        if (payload.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE) {
            ratingBarDimension.width -= toExclude.width
        }
        sdkInstance.logger.log { "$tag createCustomRatingBar() : Campaign dimensions: $ratingBarDimension" }
        val layoutParams = LinearLayout.LayoutParams(
            ratingBarDimension.width,
            ratingBarDimension.height
        )
        // while rating bar is getting set as content of the container, ensure gravity is set acc to where the rating bar should lie in the container
        setLayoutGravity(layoutParams, parentOrientation, widgetStyle)
        val margin = transformMargin(viewCreationMeta.deviceDimensions, widgetStyle.margin)
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)
        ratingBar.layoutParams = layoutParams
        val drawable = GradientDrawable()
        // A border is drawn only when the style has one. The drawable is applied as the background
        // either way.
        if (widgetStyle.border != null) getBorder(widgetStyle.border, drawable, densityScale)
        ratingBar.applyBackgroundToView(drawable)
        sdkInstance.logger.log { "$tag createCustomRatingBar() : MoECustomRatingBar created successfully." }
        return ratingBar
    }
}
