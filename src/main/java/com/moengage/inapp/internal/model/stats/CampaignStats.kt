/*
 * Groups in-app stat events under string reason keys; serialization goes through a custom
 * serializer.
 */
package com.moengage.inapp.internal.model.stats

import com.moengage.inapp.internal.serializers.CampaignStatsSerializer
import kotlinx.serialization.Serializable

@Serializable(with = CampaignStatsSerializer::class)
data class CampaignStats(
    val reasons: Map<String, List<InAppStatEvent>> = mutableMapOf()
)
