@file:JvmName("PayloadBuilderKt")

package com.moengage.inapp.internal.repository.remote

/**
 * Request body keys used by PayloadBuilder. Changing a value changes the field names sent to the
 * server.
 */
internal const val REQUEST_ATTR_TEST_IN_APP_DATA = "test_data"

internal const val USER_SESSION_ATTRIBUTES = "user_session_attributes"

internal const val TRIGGER_EVENT = "event"

internal const val EVENT_NAME = "name"

internal const val TIME = "time"

internal const val CONTEXTS = "contexts"

internal const val SCREEN_NAME = "screen_name"

internal const val ATTRIBUTES = "attributes"

/**
 * Used both at the top level of a single-campaign request and inside each entry of a
 * multi-campaign request.
 */
internal const val REQUEST_ATTR_CAMPAIGN_CONTEXT = "campaign_context"

internal const val STATS = "stats"

internal const val REQUEST_ATTR_CAMPAIGNS = "campaigns"

internal const val REQUEST_ATTR_CAMPAIGN_ID = "campaign_id"
