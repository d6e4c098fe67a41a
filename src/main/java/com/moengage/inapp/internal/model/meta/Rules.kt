package com.moengage.inapp.internal.model.meta

/**
 * Where a campaign may show: activity names and app contexts; null or empty means anywhere.
 */
internal data class Rules(val screenNames: Set<String>?, val context: Set<String>?)
