/*
 * Builds the log line for getFontColorStateList() adding a color.
 */
package com.moengage.inapp.internal.engine

internal object FontColorStateListAddingLog : () -> String {
    override fun invoke(): String = "$TAG getFontColorStateList() : adding color"
}
