@file:JvmName("FrequencyDataKt")

package com.moengage.inapp.internal.model.frequencycapping

/**
 * Adds each field separately, e.g. screenLoad 2 plus 3 gives 5; Int sums wrap on overflow.
 */
internal operator fun FrequencyData.plus(other: FrequencyData): FrequencyData {
    return FrequencyData(
        allCampaigns = allCampaigns + other.allCampaigns,
        sessionStart = sessionStart + other.sessionStart,
        screenLoad = screenLoad + other.screenLoad,
        customEvent = customEvent + other.customEvent,
        allTags = allTags + other.allTags,
        anyTags = anyTags + other.anyTags
    )
}
