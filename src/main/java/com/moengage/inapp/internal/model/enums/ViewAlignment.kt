/*
 * Public alignment choices for a view, with NONE as an explicit no-alignment value.
 */
package com.moengage.inapp.internal.model.enums

enum class ViewAlignment {
    NONE, RIGHT, LEFT, CENTER, TOP, BOTTOM
}
