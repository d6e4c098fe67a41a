/*
 * Logs two points of an HTML in-app's page load, the finished page and each load error, tagging
 * every line with the campaign id of the payload the client was built with.
 */
package com.moengage.inapp.internal.html

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.HtmlCampaignPayload

/**
 * Logs the loading of an HTML in-app's page and its load errors, with the campaign id.
 */
internal class InAppWebViewClient(private val payload: HtmlCampaignPayload) : WebViewClient() {

    private val tag = "${MODULE_TAG}InAppWebViewClient"

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.print { "$tag onPageFinished() : campaign-id: ${payload.campaignId}" }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Logged at error level, and the request and error may be null, so the url or description
        // prints as null instead of throwing.
        Logger.print(Logger.ERROR) {
            "$tag onReceivedError() : campaign-id: ${payload.campaignId}, url: ${request?.url}, error: ${error?.description}"
        }
    }
}
