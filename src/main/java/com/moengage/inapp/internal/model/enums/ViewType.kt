/*
 * All view kinds an in-app can contain, including custom rating and feedback text.
 */
package com.moengage.inapp.internal.model.enums

internal enum class ViewType {
    BUTTON, TEXT, IMAGE, RATING, CLOSE_BUTTON, VIDEO, CUSTOM_RATING, FEEDBACK_TEXT
}
