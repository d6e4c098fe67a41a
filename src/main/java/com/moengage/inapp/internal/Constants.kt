/*
 * Holds the compile-time constants shared across the in-app module: the log tag, error codes and
 * user-facing error texts, test in-app keys and event names, template and campaign type strings,
 * view id bases, default timings and frequency-capping keys. Every value is an internal const val,
 * so it is inlined wherever it is used in the module and cannot change at runtime. Changing a
 * string here changes every use of it at once. Numeric values are built by multiplying factors,
 * and whether any factor has an L suffix decides whether the result is an Int or a Long.
 */
package com.moengage.inapp.internal

internal const val INAPP_VERSION = "10.0.0"
/**
 * Built by a string template from INAPP_VERSION, which const val permits because its only input is
 * another const String. With the version shown it reads InApp_10.0.0_, and so it moves with every
 * version bump.
 */
internal const val MODULE_TAG = "InApp_${INAPP_VERSION}_"

internal const val ERROR_CODE_GLOBAL_CONTROL_GROUP = "E001"
internal const val ERROR_CODE_SEGMENTATION_RE_EVALUATION = "E002"

/**
 * The embedded \n splits the message into two lines, and the space after it stays at the start of
 * the second line.
 */
internal const val ERROR_MESSAGE_TEST_CAMPAIGN =
    "Something went wrong. Could not show in-app.\n Try again or Contact MoEngage Support."

internal const val ERROR_MESSAGE_UNSUPPORTED_ORIENTATION = "Cannot show in-app in the current orientation"

/**
 * The + concatenation is folded at compile time. The second piece begins with four spaces, which
 * appear in the text right after the newline.
 */
internal const val ERROR_MESSAGE_COULD_NOT_CREATE_VIEW =
    "Something went wrong in creating the in-app view. Cannot show in-app.\n" +
        "    Try again or Contact MoEngage Support."

// Error message for when an inapp exceeds device bounds(width or height).
internal const val ERROR_MESSAGE_INAPP_EXCEEDING_DEVICE_DIMENSION =
    "Created in-app exceeds screen dimensions.\n Cannot show in-app, please check and edit the in-app template on MoEngage Dashboard."

internal const val STATISTICS_BATCH_SIZE = 30

internal const val EVENT_ATTRIBUTE_FLOW_TWO_STEP_OPT_IN = "two step opt-in"

internal const val TEST_IN_APP_KEY_CAMPAIGN_ID = "campaignId"
internal const val TEST_IN_APP_KEY_CID_ATTRIBUTES = "moe_cid_attr"

internal const val TEST_IN_APP_KEY_SESSION_START_TIME = "session_start_time"

internal const val TEST_IN_APP_KEY_META = "test_inapp_meta"
internal const val TEST_IN_APP_KEY_VERSION = "test_inapp_version"
internal const val TEST_IN_APP_EVENTS = "events"
internal const val TEST_IN_APP_CAMPAIGN_PATH = "campaign_path_android"
internal const val TEST_IN_APP_BATCH_SIZE = 100
internal const val TEST_IN_APP_PERIODIC_SYNC_INTERVAL = 20L
internal const val REQUEST_ATTR_ATTR_SDK_META = "meta"

// Time out for a test campaign session.
internal const val TEST_IN_APP_SESSION_EXPIRY_TIME = 60 * 60 * 1000

/**
 * These event names are plain strings, and only some share the TEST_INAPP_ or TRIGGER_TEST_INAPP_
 * prefix, so a prefix check would not match all of them.
 */
internal const val EVENT_NAME_SESSION_STARTED = "TEST_INAPP_SESSION_STARTED"
internal const val EVENT_NAME_NOTIFICATION_CLICK = "TEST_INAPP_NOTIFICATION_CLICKED"
internal const val EVENT_NAME_SESSION_TERMINATION = "TEST_INAPP_SESSION_TERMINATED"
internal const val EVENT_NAME_META_SYNC_FAIL = "TEST_INAPP_META_SYNC_FAIL"
internal const val EVENT_NAME_ACTIVITY_LAUNCHED = "ACTIVITY_LAUNCHED"
internal const val EVENT_NAME_CONTEXT_SET = "CONTEXT_SET"
internal const val EVENT_NAME_CONTEXT_RESET = "CONTEXT_RESET"
internal const val EVENT_NAME_SHOW_IN_APP_TRIGGERED = "SHOW_INAPP_TRIGGERED"
internal const val EVENT_NAME_SHOW_NUDGE_TRIGGERED = "SHOW_NUDGE_TRIGGERED"
internal const val EVENT_NAME_SHOW_SELF_HANDLED_TRIGGERED = "SHOW_SELF_HANDLED_TRIGGERED"
internal const val EVENT_NAME_TEST_IN_APP_SHOWN = "TEST_INAPP_SHOWN"
internal const val EVENT_NAME_EVENT_TRIGGERED = "TRIGGER_TEST_INAPP_EVENT_TRIGGERED"
internal const val EVENT_NAME_CONDITION_EVALUATION_FAIL = "TRIGGER_TEST_INAPP_CONDITION_EVALUATION_FAIL"
internal const val EVENT_NAME_DELIVERY_FAILURE = "DELIVERY_FAILURE"
internal const val EVENT_NAME_SESSION_CHANGED = "MOE_USER_SESSION_CHANGED"

/**
 * The three ATTR_VAL strings that follow are the values defined here for this source key.
 */
internal const val ATTR_KEY_IN_APP_DISMISS_SOURCE = "source"
internal const val ATTR_VAL_CONTEXT_CHANGE = "context_change"
internal const val ATTR_VAL_AUTO_DISMISS = "auto_dismiss"
internal const val ATTR_VAL_APP_BACKGROUND = "app_background"

/**
 * Fully qualified class name of MoEngage Activity
 */
internal const val MOENGAGE_ACTIVITY_FULLY_QUALIFIED_NAME = "com.moengage.inapp.internal.activity.MoEInAppActivity"
/**
 * The two base ids are 10,000 apart, and HTML_CONTAINER_ID equals CONTAINER_BASE_ID + 1.
 */
internal const val CONTAINER_BASE_ID = 20000
internal const val WIDGET_BASE_ID = 30000
internal const val HTML_CONTAINER_ID = 20001

internal const val IN_APP_CAMPAIGN_STATUS_ACTIVE = "ACTIVE"
internal const val IN_APP_CAMPAIGN_STATUS_IN_ACTIVE = "IN_ACTIVE"
internal const val IN_APP_CAMPAIGN_TYPE_GENERAL = "general"
internal const val IN_APP_CAMPAIGN_TYPE_SMART = "smart"

internal const val IN_APP_TEMPLATE_TYPE_SELF_HANDLED = "SELF_HANDLED"
internal const val IN_APP_TEMPLATE_TYPE_POP_UP = "POP_UP"
internal const val IN_APP_TEMPLATE_TYPE_FULL_SCREEN = "FULL_SCREEN"
internal const val IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE = "NON_INTRUSIVE"

internal const val IN_APP_RATING_ATTRIBUTE = "rating"

/*
Push Attribute Keys
 */
internal const val PUSH_ATTR_CAMPAIGN_ID = "cid"
internal const val PUSH_ATTR_IS_TEST_CAMPAIGN = "isTest"
internal const val PUSH_ATTR_TRIGGER_DELAY = "timeDelay"

/*
Default Values
 */

internal const val DEFAULT_API_SYNC_INTERVAL: Long = 900
internal const val DEFAULT_LAST_SYNC_TIME = 0L

/**
 * 15 * 60L evaluates to 900, the same number as DEFAULT_API_SYNC_INTERVAL. The L on the last
 * factor makes the product a Long.
 */
internal const val DEFAULT_GLOBAL_DELAY_IN_APP = 15 * 60L

/**
 * Kotlin evaluates this left to right: 60 * 24 * 60 gives the Int 86,400, and multiplying by 60L
 * gives the Long 5,184,000, the number of seconds in sixty days.
 */
internal const val SIXTY_DAYS_SECONDS = 60 * 24 * 60 * 60L

/*
Smart Campaign
*/

internal const val SEGMENT_RE_EVALUATION_SYNC_DELAY = 3 * 60L
internal const val IN_APP_CAMPAIGN_TYPE_SESSION = "session"

internal const val IN_APP_TRIGGER_SESSION_CONDITION = "session_condition"

internal const val IN_APP_ANNOUNCEMENT_MESSAGE = "Popup has appeared"

/**
 * Two numeric stats versions, 1 and 2. The two key strings below them carry no version in their
 * names.
 */
internal const val IN_APP_STATS_VERSION_V1 = 1
internal const val IN_APP_STATS_VERSION_V2 = 2
internal const val IN_APP_STATS_KEY_T = "t"
internal const val IN_APP_STATS_KEY_CIDS = "cids"

internal const val EVENT_NAME_SHOW_MULTIPLE_SELF_HANDLED_TRIGGERED = "SHOW_MULTIPLE_SELF_HANDLED_TRIGGERED"

internal const val FC_LAST_UPDATED = "last_updated"
internal const val FREQUENCY_CAPPING_FREQUENCY_DATA = "frequency_data"

/**
 * Frequency capping data point constants
 */
internal const val FC_LAST_HOUR = "LH"
/**
 * Each of these short codes is the literal key string, so renaming a constant changes nothing at
 * runtime, while editing its value changes the key itself.
 */
internal const val FC_ALL_CAMPAIGNS = "a_c"
internal const val FC_SESSION_START = "s_s"
internal const val FC_SCREEN_LOAD = "s_l"
internal const val FC_CUSTOM_EVENTS = "c_e"
internal const val FC_ALL_TAGS = "all_t"
internal const val FC_ANY_TAGS = "any_t"

/**
 * The L suffix makes this a Long, unlike the Int batch sizes above.
 */
internal const val FC_USER_ACTIVITY_PERIODIC_SYNC_MIN_INTERVAL = 5L

/**
 * This string begins with an underscore and is only a suffix, so the full work tag is whatever
 * text it is appended to followed by this part.
 */
internal const val USER_ACTIVITY_FC_SYNC_WORK_TAG_SUFFIX = "_user_activity_fc_sync_work"

internal const val SYNC_IN_APP_META_TASK = "SYNC_IN_APP_META_TASK"
