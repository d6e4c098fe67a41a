package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.IN_APP_STATS_VERSION_V2
import org.json.JSONObject

/**
 * @suppress
 */
internal data class StatModel(
    val _id: Long = -1,
    val timestamp: Long,
    val requestId: String,
    val statsJson: JSONObject,
    val version: Int = IN_APP_STATS_VERSION_V2
)
