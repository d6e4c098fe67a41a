/*
 * Builds a TextView for a text widget from its TextStyle. The style supplies the text content,
 * font size, colour state list, an optional app font, padding, margins, gravity, background
 * colour, border, visibility and line limit. Width is the style's percentage of the device
 * dimensions minus toExclude.width, while height always wraps content. When the style's focused
 * state has the start focus, the new view is handed to the updateStartFocusView callback supplied
 * at construction.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.applyBackgroundToView
import com.moengage.inapp.internal.engine.getBorder
import com.moengage.inapp.internal.engine.getColor
import com.moengage.inapp.internal.engine.getFontColorStateList
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.engine.utils.transformPadding
import com.moengage.inapp.internal.engine.viewAlignmentToGravity
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.model.style.TextStyle

/**
 * updateStartFocusView is invoked only for text views whose focusedStateStyle has the start focus.
 */
internal class TextWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val updateStartFocusView: (View) -> Unit
) : BaseWidget(widgetBuilderMeta) {

    private val tag = "${MODULE_TAG}TextWidget"

    /**
     * Suppresses the lint warning raised by looking up the font resource by name with
     * getIdentifier.
     */
    @SuppressLint("DiscouragedApi")
    override fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): TextView {
        widgetBuilderMeta.sdkInstance.logger.log { "$tag create() : Will create text widget: $widget" }
        val textView = TextView(widgetBuilderMeta.context)
        setTextContent(textView, widget.component)
        // A component whose style is not a TextStyle throws ClassCastException here, after the
        // text content has already been set.
        val textStyle = widget.component.style as TextStyle

        // TextView reads this value as scaled pixels (sp), so it follows the user's font-size
        // setting.
        textView.textSize = textStyle.font.size

        textView.setTextColor(getFontColorStateList(widgetBuilderMeta.sdkInstance, textStyle))

        // The font name is resolved against the app's own font resources; getIdentifier returns 0
        // when no such font exists, which leaves the default typeface in place.
        val resourceId = widgetBuilderMeta.context.resources.getIdentifier(
            textStyle.font.name,
            "font",
            widgetBuilderMeta.context.packageName
        )

        if (resourceId > 0) {
            val typeface: Typeface? =
                ResourcesCompat.getFont(widgetBuilderMeta.context, resourceId)
            textView.typeface = typeface
        }

        val dimension = getViewDimensionsFromPercentage(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            widget.component.style
        )

        // Unlike RatingWidget, toExclude.width is subtracted for every template type.
        dimension.width -= toExclude.width
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createTextView() : Campaign Dimension: $dimension"
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createTextView() : toExclude: $toExclude"
        }
        // Height always wraps the text, whatever the style says; for example a 300 by 80 result
        // becomes 300 by WRAP_CONTENT.
        dimension.height = ViewGroup.LayoutParams.WRAP_CONTENT

        val padding = transformPadding(
            textStyle.padding,
            widgetBuilderMeta.viewCreationMeta.deviceDimensions
        )
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createTextView() : Padding: $padding"
        }
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom)

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createTextView() : Final Dimensions: $dimension"
        }
        val layoutParams = LinearLayout.LayoutParams(dimension.width, dimension.height)
        setLayoutGravity(layoutParams, parentOrientation, textStyle)

        val margin = transformMargin(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            textStyle.margin
        )
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)

        textView.layoutParams = layoutParams

        val drawable = GradientDrawable()

        // apply background color if specified.
        if (textStyle.background?.color != null) {
            // The background colour is set only when the style provides one; otherwise the
            // drawable has no fill.
            drawable.setColor(textStyle.background.color.getColor())
        }

        if (textStyle.border != null) {
            getBorder(textStyle.border, drawable, widgetBuilderMeta.densityScale)
        }
        textView.applyBackgroundToView(drawable)

        val alignmentGravity = viewAlignmentToGravity(textStyle.textAlignment)

        // A configured alignment is OR-ed with Gravity.CENTER. Without one, text is centred except
        // in NON_INTRUSIVE templates, where only FEEDBACK_TEXT widgets are centred and others keep
        // the TextView default.
        if (alignmentGravity != null) {
            textView.gravity = alignmentGravity or Gravity.CENTER
        } else if (widgetBuilderMeta.payload.templateType != IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE || widget.viewType == ViewType.FEEDBACK_TEXT) {
            textView.gravity = Gravity.CENTER
        }
        textView.visibility = textStyle.visibility.toViewVisibility()

        // A value of -1 means no line limit; any other value caps the lines and ends overflowing
        // text with an ellipsis.
        if (textStyle.maxLines != -1) {
            textView.maxLines = textStyle.maxLines
            textView.ellipsize = TextUtils.TruncateAt.END
        }

        if (textStyle.focusedStateStyle?.hasStartFocus == true) {
            this.updateStartFocusView.invoke(textView)
        }

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : widget: $widget creation completed"
        }
        return textView
    }

}
