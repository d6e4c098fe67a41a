package com.moengage.inapp.model

/**
 * Model to represent a Self Handled campaign's content.
 *
 * @param payload the campaign's payload as created on the dashboard, for the app to render.
 * @param dismissInterval seconds after which the campaign should be dismissed, 0 for never.
 */
class SelfHandledCampaign(val payload: String, val dismissInterval: Long) {
    override fun toString(): String = "SelfHandledCampaign(payload='$payload', dismissInterval=$dismissInterval)"
}
