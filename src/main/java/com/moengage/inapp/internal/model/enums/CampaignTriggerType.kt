/*
 * Lists the four ways a campaign can be triggered, including preview.
 */
package com.moengage.inapp.internal.model.enums

enum class CampaignTriggerType {
    SCREEN_LOAD,
    SESSION_START,
    CUSTOM_EVENT,
    SHOW_PREVIEW
}
