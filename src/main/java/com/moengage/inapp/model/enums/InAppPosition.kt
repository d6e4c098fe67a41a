/*
 * Declares five position constants; reordering them changes their ordinal values.
 */
package com.moengage.inapp.model.enums

enum class InAppPosition {
    ANY,
    TOP,
    BOTTOM,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
