package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.InAppStyle

/**
 * A container of the native payload: it lays out its [widgets] (widgets or nested containers) in
 * [orientation].
 */
internal class InAppContainer(
    id: Int,
    val style: InAppStyle,
    val orientation: Orientation,
    val widgets: List<Widget>
) : InAppWidgetBase(id) {

    override fun toString(): String =
        "InAppContainer(id=$id, style=$style, orientation=$orientation, widgets=$widgets)"
}
