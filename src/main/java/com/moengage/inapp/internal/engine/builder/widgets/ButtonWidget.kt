/*
 * Builds an Android Button from an in-app widget whose component style must be a ButtonStyle.
 * Text, font size, color state list and an optional font resource are applied first. The size
 * comes from percentages of the device dimensions, with the height raised to a minimum and the
 * width reduced for non-intrusive templates. Layout params, margins, gravity and a state-list
 * background follow, and a button marked for start focus is reported through the callback given at
 * construction.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.engine.getFontColorStateList
import com.moengage.inapp.internal.engine.applyBackgroundToView
import com.moengage.inapp.internal.engine.getStateLisDrawable
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.viewAlignmentToGravity
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.engine.utils.transformPadding
import com.moengage.inapp.internal.engine.utils.getPrimaryContainerStyle
import com.moengage.inapp.internal.getUnspecifiedViewDimension
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ButtonStyle

/**
 * updateStartFocusView receives the created button only when its focused-state style asks for
 * start focus, so the caller can track which view should take initial focus.
 */
internal class ButtonWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val updateStartFocusView: (view: View) -> Unit
) : BaseWidget(widgetBuilderMeta) {

    private val tag = "InApp_8.8.0_ButtonWidget"

    @SuppressLint("WrongConstant")
    override fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Will create button widget: $widget" }
        val button = Button(widgetBuilderMeta.context)

        setTextContent(button, widget.component)

        // The cast throws ClassCastException if the component's style is not a ButtonStyle, so
        // this builder must only get button components.
        val buttonStyle = widget.component.style as ButtonStyle
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Style: $buttonStyle" }
        button.textSize = buttonStyle.font.size
        button.setTextColor(
            getFontColorStateList(
                widgetBuilderMeta.sdkInstance,
                buttonStyle
            )
        )

        // getIdentifier returns 0 when the app package has no "font" resource with this name, so
        // the check below leaves the default typeface in that case.
        val fontId = widgetBuilderMeta.context.resources.getIdentifier(
            buttonStyle.font.name,
            "font",
            widgetBuilderMeta.context.packageName
        )
        if (fontId > 0) {
            button.typeface = ResourcesCompat.getFont(widgetBuilderMeta.context, fontId)
        }
        // This percentage-based size is mutated below (height and width), so it is the value the
        // layout params finally use.
        val campaignDimension = getViewDimensionsFromPercentage(
            viewDimension = widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            style = widget.component.style
        )
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Campaign Dimension: $campaignDimension" }
        val padding = transformPadding(
            buttonStyle.padding,
            widgetBuilderMeta.viewCreationMeta.deviceDimensions
        )
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Padding: $padding" }

        // Padding, text and font are set before measuring, so the measured size below includes
        // them.
        button.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        val calculatedDimensions = getUnspecifiedViewDimension(button)
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Calculated Dimensions: $calculatedDimensions" }

        // Only the minimum height, converted to pixels, can override the percentage height. For
        // example, with a percentage height of 90 and a measured height of 120, a minimum of 140
        // px sets the height to 140. A minimum of 100 px leaves it at 90 and does not use the
        // measured 120.
        val minHeightInPx =
            CoreUtils.transformToPx(widgetBuilderMeta.context, buttonStyle.minHeight)
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Minimum height for widget: $minHeightInPx" }
        if (minHeightInPx > calculatedDimensions.height) {
            campaignDimension.height = minHeightInPx
        }
        // Non-intrusive templates subtract the excluded width. For example, a 600 px width with
        // toExclude.width 80 becomes 520.
        if (widgetBuilderMeta.payload.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE) {
            campaignDimension.width -= toExclude.width
        }
        widgetBuilderMeta.sdkInstance.logger.log { " $tag create() : Final Dimensions: $campaignDimension" }

        val containerStyle = getPrimaryContainerStyle(widgetBuilderMeta.payload)
        // When the primary container has a display size, the width is MATCH_PARENT and the
        // computed width is ignored, while the height still comes from campaignDimension.
        val resizeable = containerStyle.displaySize != null
        val layoutParams = if (resizeable) {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, campaignDimension.height)
        } else {
            LinearLayout.LayoutParams(campaignDimension.width, campaignDimension.height)
        }
        // Layout gravity is chosen from both the parent's orientation and the button's style.
        setLayoutGravity(layoutParams, parentOrientation, buttonStyle)

        val margin = transformMargin(
            viewDimension = widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            margin = buttonStyle.margin
        )
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)
        button.layoutParams = layoutParams

        // The drawable may be null and is passed to applyBackgroundToView unchanged.
        val buttonStyleDrawable: Drawable? = getStateLisDrawable(
            widgetBuilderMeta.sdkInstance,
            widgetBuilderMeta.densityScale,
            buttonStyle
        )
        button.applyBackgroundToView(buttonStyleDrawable)

        val alignment = viewAlignmentToGravity(buttonStyle.textAlignment)
        // A null alignment becomes 0, so the gravity is plain Gravity.CENTER; any other alignment
        // is OR-ed with CENTER.
        button.gravity = (alignment ?: 0) or Gravity.CENTER
        val focusedStyle = buttonStyle.focusedStateStyle
        // Only a button whose focused-state style has the start focus is the starting focus view.
        if (focusedStyle != null && focusedStyle.hasStartFocus) {
            updateStartFocusView(button)
        }
        return button
    }
}
