package com.moengage.inapp.internal.model

import org.json.JSONObject

/**
 * @suppress
 */
internal data class StatModel(
    val _id: Long = -1,
    val timestamp: Long,
    val requestId: String,
    val statsJson: JSONObject
)
