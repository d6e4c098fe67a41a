/*
 * Base for the widget builders: each subclass turns an InAppWidget into an Android View, given the
 * parent's orientation and a dimension to exclude, and shares the builder meta and a helper that
 * puts a component's content into a TextView.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.view.View
import android.widget.TextView
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.components.InAppComponent
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.Orientation

internal abstract class BaseWidget(internal val widgetBuilderMeta: WidgetBuilderMeta) {

    abstract fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): View

    internal fun setTextContent(view: TextView, component: InAppComponent) {
        view.text = component.content
        // All-caps is cleared so the content keeps its own letter case even where the view's
        // default style would uppercase it.
        view.isAllCaps = false
    }
}
