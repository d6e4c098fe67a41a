/*
 * Creates the video view for an in-app widget by delegating entirely to VideoNudgeBuilder, passing
 * the parent orientation, the primary container given at construction and the dimensions to
 * exclude.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.view.View
import android.widget.RelativeLayout
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.builder.nudges.VideoNudgeBuilder
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.Orientation

internal class VideoWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val primaryContainer: RelativeLayout
) : BaseWidget(widgetBuilderMeta) {
    private val tag = "${MODULE_TAG}VideoWidget"
    override fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log(message = {
            "$tag create(): will create video view"
        })
        // A new builder is made on every call, tied to this widget and the shared builder meta.
        val videoNudgeBuilder = VideoNudgeBuilder(widgetBuilderMeta, widget)
        return videoNudgeBuilder.createView(parentOrientation, primaryContainer, toExclude)
    }
}
