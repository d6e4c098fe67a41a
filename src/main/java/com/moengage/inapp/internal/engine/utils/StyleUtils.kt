/*
 * Returns the primary container's style as a ContainerStyle; throws IllegalStateException when the
 * payload has no primary container.
 */
package com.moengage.inapp.internal.engine.utils

import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.style.ContainerStyle

internal fun getPrimaryContainerStyle(payload: NativeCampaignPayload): ContainerStyle {
    checkNotNull(payload.primaryContainer) { "no primary container found" }
    return payload.primaryContainer.style as ContainerStyle
}
