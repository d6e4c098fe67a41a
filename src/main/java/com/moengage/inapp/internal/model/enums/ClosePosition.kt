/*
 * Which side a close control sits on: left or right.
 */
package com.moengage.inapp.internal.model.enums

internal enum class ClosePosition {
    LEFT, RIGHT
}
