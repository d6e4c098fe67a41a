/*
 * Defines the field keys used for in-app campaign payloads as shared string constants, plus one
 * validation error message. Internal keys can be used across the module, while the private ones
 * (CID, SHOW_COUNT, LAST_SHOW_TIME, IS_CLICKED) can be used only within this file.
 */
package com.moengage.inapp.internal.repository

internal const val CAMPAIGN_ID = "campaign_id"
internal const val CAMPAIGN_NAME = "campaign_name"
internal const val EXPIRY_TIME = "expiry_time"
internal const val LAST_UPDATED_TIME = "updated_time"
internal const val DISPLAY_CONTROL = "display"
internal const val TEMPLATE_TYPE = "template_type"
internal const val DELIVERY_CONTROL = "delivery"
internal const val TRIGGER = "trigger"
internal const val CAMPAIGN_CONTEXT = "campaign_context"
internal const val INAPP_TYPE = "inapp_type"
internal const val ORIENTATIONS = "orientations"
internal const val STATUS = "status"
internal const val RULES = "rules"
internal const val SCREEN_NAMES = "screen_names"
internal const val CONTEXTS = "contexts"
private const val CID = "cid"
internal const val PRIORITY = "priority"
internal const val FC_META = "fc_meta"
internal const val IGNORE_GLOBAL_DELAY = "ignore_global_delay"
internal const val MAX_COUNT = "count"
/**
 * MINIMUM_DELAY and DELAY share the same key text, so both name the same field wherever they are
 * read.
 */
internal const val MINIMUM_DELAY = "delay"
private const val SHOW_COUNT = "show_count"
private const val LAST_SHOW_TIME = "last_show_time"
private const val IS_CLICKED = "is_clicked"
internal const val CAMPAIGN_SUB_TYPE = "campaign_sub_type"
internal const val DELAY = "delay"
internal const val POSITION = "position"
internal const val IS_TEST_CAMPAIGN = "is_test_campaign"
/**
 * Error text for a non-intrusive nudge that lacks a position.
 */
internal const val ERROR_POSITION_MANDATORY_FOR_NON_INTRUSIVE =
    "Position is a mandatory param for non-intrusive nudges"
/**
 * Two separate keys: ignore_fc for the global frequency-capping settings, and ignore_fc_count for
 * the count.
 */
internal const val IGNORE_GLOBAL_FREQUENCY_CAPPING_SETTINGS = "ignore_fc"
internal const val IGNORE_FREQUENCY_CAPPING_COUNT = "ignore_fc_count"
internal const val TAGS = "tags"
