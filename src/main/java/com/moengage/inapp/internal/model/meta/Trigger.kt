package com.moengage.inapp.internal.model.meta

import org.json.JSONObject

/**
 * Keeps the trigger condition as raw JSON; its structure is not checked here.
 */
internal data class Trigger(val triggerCondition: JSONObject)
