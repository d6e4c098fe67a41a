/*
 * Wraps a campaign's JSON payload with the id read from its cid key and a map of its attributes;
 * fromJson builds it, and toString returns the raw JSON.
 */
package com.moengage.inapp.model

import com.moengage.core.internal.utils.jsonToMap
import org.json.JSONObject

class CampaignContext(
    val formattedCampaignId: String,
    val payload: JSONObject,
    val attributes: Map<String, Any>,
) {
    override fun toString(): String = payload.toString()

    /**
     * Equality checks only the id and attributes and ignores the payload object itself.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as CampaignContext
        if (formattedCampaignId != that.formattedCampaignId) return false
        return attributes == that.attributes
    }

    /**
     * Factory method for a [CampaignContext].
     */
    companion object {
        private const val CAMPAIGN_ID = "cid"

        /**
         * getString throws JSONException when cid is absent.
         */
        @JvmStatic
        fun fromJson(payload: JSONObject): CampaignContext = CampaignContext(
            formattedCampaignId = payload.getString(CAMPAIGN_ID),
            payload = payload,
            attributes = payload.jsonToMap(),
        )
    }
}
