/*
 * Defines the default campaign ordering and the preference keys for in-app sync, delay, asset
 * cleanup and frequency-capping state.
 */
package com.moengage.inapp.internal.repository.local

/**
 * Sorts by priority, highest first, then by newest update. For example, priority 5 precedes
 * priority 3 regardless of time.
 */
private const val DEFAULT_SORT_ORDER = "priority DESC, last_updated_time DESC"

private const val KEY_LAST_SYNC_TIME_IN_APP = "inapp_last_sync_time"
private const val KEY_GLOBAL_DELAY_IN_APP = "in_app_global_delay"
private const val KEY_MINIMUM_SYNC_DELAY_IN_APP = "inapp_api_sync_delay"
private const val KEY_LAST_HTML_ASSETS_DELETE_TIME = "inapp_html_assets_delete_time"

private const val KEY_FREQUENCY_CAPPING_SETTINGS = "inapp_frequency_capping_settings"
private const val KEY_FREQUENCY_CAPPING_DEVICE_LEVEL_DATA =
    "inapp_frequency_capping_device_level_data"
private const val KEY_LAST_SESSION_FC_STATS = "inapp_frequency_capping_session_data"
