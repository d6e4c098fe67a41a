package com.moengage.inapp.internal.model

import org.json.JSONObject

/**
 * @suppress
 */
internal data class TriggerRequestMeta(
    val eventName: String,
    val attributes: JSONObject,
    val timeStamp: String
)
