package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.enums.WidgetType

/**
 * @suppress
 */
internal data class Widget(
    val type: WidgetType,
    val inAppWidget: InAppWidgetBase
)
