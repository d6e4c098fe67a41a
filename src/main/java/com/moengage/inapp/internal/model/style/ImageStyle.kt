/*
 * Adds an optional border, a real height and a real width to a copied InAppStyle.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Border

class ImageStyle(
    inAppStyle: InAppStyle,
    val border: Border?,
    val realHeight: Double,
    val realWidth: Double
) : InAppStyle(inAppStyle) {
    /**
     * Prints the image fields first, then a space and the inherited InAppStyle text.
     */
    override fun toString(): String {
        return "ImageStyle(border=$border, realHeight=$realHeight, realWidth=$realWidth) ${super.toString()}"
    }
}
