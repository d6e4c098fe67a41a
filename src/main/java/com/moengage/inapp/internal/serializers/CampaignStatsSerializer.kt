/*
 * Maps CampaignStats to and from a bare JSON object keyed by reason. Both directions go through a
 * single map serializer, so the stats get no wrapper object of their own.
 */
package com.moengage.inapp.internal.serializers

import com.moengage.inapp.internal.model.stats.CampaignStats
import com.moengage.inapp.internal.model.stats.InAppStatEvent
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes [CampaignStats] as a plain object of reason to events, {"reason": [{"t": .., "cids": [..]}]},
 * and reads it back with mutable collections so more events can be added.
 */
internal object CampaignStatsSerializer : KSerializer<CampaignStats> {
    /**
     * Each key is a reason string, and each value is the list of InAppStatEvent entries recorded
     * under it.
     */
    private val reasonsSerializer =
        MapSerializer(String.serializer(), ListSerializer(InAppStatEvent.serializer()))

    /**
     * The descriptor is named CampaignStats but reuses the map's shape, since the encoded form is
     * just the map.
     */
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        SerialDescriptor("CampaignStats", reasonsSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: CampaignStats) =
        encoder.encodeSerializableValue(reasonsSerializer, value.reasons)

    /**
     * The map and lists are declared read-only, so mapValuesTo copies them into a new mutable map
     * holding each list as a toMutableList copy.
     */
    override fun deserialize(decoder: Decoder): CampaignStats = CampaignStats(
        decoder.decodeSerializableValue(reasonsSerializer)
            .mapValuesTo(mutableMapOf()) { it.value.toMutableList() }
    )
}
