/*
 * Holds the web view switches for in-app messages; every default comes from the constants except
 * JavaScript.
 */
package com.moengage.inapp.config

import com.moengage.core.internal.global.GlobalCache

/**
 * The JavaScript default is read from the global cache whenever an instance omits it, so it
 * reflects the cached setting at construction time.
 */
data class InAppWebViewConfiguration(
    val javaScriptEnabled: Boolean = GlobalCache.jsConfig.isJavaScriptEnabled,
    val useWideViewPort: Boolean = IN_APP_WEBVIEW_CONFIG_DEFAULT_USE_WIDE_VIEW_PORT_STATE,
    val loadWithOverviewMode: Boolean = IN_APP_WEBVIEW_CONFIG_DEFAULT_LOAD_WITH_OVERVIEW_MODE_STATE,
    val displayZoomControls: Boolean = IN_APP_WEBVIEW_CONFIG_DEFAULT_DISPLAY_ZOOM_CONTROLS_STATE,
    val domStorageEnabled: Boolean = IN_APP_WEBVIEW_CONFIG_DEFAULT_DOM_STORAGE_ENABLED_STATE,
    val allowFileAccess: Boolean = IN_APP_WEBVIEW_CONFIG_DEFAULT_ALLOW_FILE_ACCESS_STATE
)
