/*
 * Holds mutable, nullable fields describing the last shown campaign and its activity, all unset
 * until assigned, with a readable string form.
 */
package com.moengage.inapp.internal.model

internal class ConfigChangeMeta {
    var lastShownCampaign: CampaignPayload? = null
    var activityName: String? = null
    // -1 until an orientation has been recorded
    var activityOrientation = -1
    var instanceId: String? = null
    /**
     * The string leaves out instanceId.
     */
    override fun toString(): String {
        return "ConfigChangeMeta(lastShownCampaign=$lastShownCampaign, " +
            "activityName=$activityName, " +
            "activityOrientation=$activityOrientation)"
    }
}
