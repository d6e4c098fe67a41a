/*
 * Describes one in-app widget: its view type, component, optional actions and optional focus
 * navigation. The id is held in InAppWidgetBase.
 */
package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.components.InAppComponent
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.model.style.NextFocusNavigation
import com.moengage.inapp.model.actions.Action

internal class InAppWidget(
    id: Int,
    val viewType: ViewType,
    val component: InAppComponent,
    val actions: List<Action>?,
    val nextFocusNavigation: NextFocusNavigation?
) : InAppWidgetBase(id) {


    /**
     * Prints the id directly and then appends the base string, so the id appears twice in the
     * output.
     */
    override fun toString(): String {
        return "InAppWidget(id=$id, viewType=$viewType, component=$component," +
            " actions=$actions, nextFocusNavigation=$nextFocusNavigation) ${super.toString()}"
    }

}
