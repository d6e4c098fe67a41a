/*
 * Pairs a campaign's delivery priority with its frequency-capping settings.
 */
package com.moengage.inapp.internal.model.meta

import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapping

internal data class DeliveryControl(
    val priority: Long,
    val frequencyCapping: FrequencyCapping
)
