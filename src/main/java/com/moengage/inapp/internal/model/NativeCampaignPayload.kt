/*
 * Models a native-template campaign by copying an existing CampaignPayload through the superclass
 * constructor and adding its container, template alignment, screen position and per-image
 * accessibility data, which defaults to an empty map.
 */
package com.moengage.inapp.internal.model

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.inapp.internal.model.enums.InAppStaticImageType
import com.moengage.inapp.internal.model.enums.TemplateAlignment
import com.moengage.inapp.model.enums.InAppPosition

/**
 * @suppress
 */
internal class NativeCampaignPayload(
    campaignPayload: CampaignPayload,
    val primaryContainer: InAppContainer,
    val alignment: TemplateAlignment,
    val position: InAppPosition,
    val staticImagesAccessibilityData: Map<InAppStaticImageType, AccessibilityData> = emptyMap()
) : CampaignPayload(campaignPayload) {
    /**
     * Nests the base string inside this one, and leaves out the accessibility map.
     */
    override fun toString(): String {
        return "NativeCampaignPayload(" +
            super.toString() +
            ", primaryContainer=$primaryContainer" +
            ", alignment=$alignment" +
            ", position=$position" +
            ')'
    }
}
