/*
 * Open base class carrying only the integer id shared by widget types.
 */
package com.moengage.inapp.internal.model

internal open class InAppWidgetBase(val id: Int) {

    override fun toString(): String {
        return "InAppWidgetBase(id=$id)"
    }

}
