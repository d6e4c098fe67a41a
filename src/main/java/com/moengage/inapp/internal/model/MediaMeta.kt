package com.moengage.inapp.internal.model

import com.moengage.core.internal.model.ViewDimension

/**
 * @suppress
 */
internal data class MediaMeta(
    val dimension: ViewDimension,
    val hasAudio: Boolean
)
