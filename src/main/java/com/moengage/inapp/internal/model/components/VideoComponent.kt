/*
 * Video component model that adds accessibility data keyed by static control image type, empty
 * unless supplied; the inherited accessibilityData is never passed, so it stays null.
 */
package com.moengage.inapp.internal.model.components

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.inapp.internal.model.enums.InAppStaticImageType
import com.moengage.inapp.internal.model.style.InAppStyle

internal class VideoComponent(
    content: String?,
    style: InAppStyle,
    internal val staticAccessibilityData: Map<InAppStaticImageType, AccessibilityData> = mapOf()
) : InAppComponent(content, style) {
    override fun toString(): String {
        return "VideoComponent(staticAccessibilityData=$staticAccessibilityData), ${super.toString()}"
    }

}
