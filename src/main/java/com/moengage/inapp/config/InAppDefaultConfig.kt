/*
 * Fixed default values for in-app web view settings; every switch is on except zoom controls.
 */
package com.moengage.inapp.config

internal const val IN_APP_WEBVIEW_CONFIG_DEFAULT_JAVASCRIPT_ENABLED_STATE = true
internal const val IN_APP_WEBVIEW_CONFIG_DEFAULT_USE_WIDE_VIEW_PORT_STATE = true
internal const val IN_APP_WEBVIEW_CONFIG_DEFAULT_LOAD_WITH_OVERVIEW_MODE_STATE = true
/**
 * The only false default, so zoom controls stay hidden unless a configuration turns them on.
 */
internal const val IN_APP_WEBVIEW_CONFIG_DEFAULT_DISPLAY_ZOOM_CONTROLS_STATE = false
internal const val IN_APP_WEBVIEW_CONFIG_DEFAULT_DOM_STORAGE_ENABLED_STATE = true
internal const val IN_APP_WEBVIEW_CONFIG_DEFAULT_ALLOW_FILE_ACCESS_STATE = true
