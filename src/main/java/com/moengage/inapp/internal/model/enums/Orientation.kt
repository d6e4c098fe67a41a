/*
 * A layout direction, either horizontal or vertical.
 */
package com.moengage.inapp.internal.model.enums

internal enum class Orientation {
    HORIZONTAL, VERTICAL
}
