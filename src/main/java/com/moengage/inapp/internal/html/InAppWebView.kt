package com.moengage.inapp.internal.html

import android.content.Context
import android.webkit.WebView

/**
 * The WebView that shows an HTML in-app. It is public so that the app's customizer, set with
 * MoEInAppHelper.setInAppWebViewCustomizer, receives each one before it is attached.
 */
class InAppWebView(context: Context) : WebView(context)
