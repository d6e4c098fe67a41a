/*
 * Three kinds of target that a navigation can lead to.
 */
package com.moengage.inapp.model.enums

enum class NavigationType {
    SCREEN,
    DEEP_LINKING,
    RICH_LANDING
}
