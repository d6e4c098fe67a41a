/*
 * Where a template is placed: centred, or in one of four corners.
 */
package com.moengage.inapp.internal.model.enums

internal enum class TemplateAlignment {
    CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
