/*
 * Builds an HTML in-app view: it first downloads the campaign's HTML assets, and only if every
 * asset was saved it builds a RelativeLayout sized to the device that hosts a WebView loading the
 * HTML payload against the local assets directory. createInApp runs on a worker thread, while
 * WebView creation is posted to the UI thread through the activity, so the returned container may
 * receive its WebView only after the method has returned. The container takes focus and a key
 * listener, so the hardware back key dismisses the in-app through ActionManager using the view
 * stored in inAppView.
 */
package com.moengage.inapp.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.core.view.ViewCompat
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.inapp.internal.html.HtmlJavaScriptInterface
import com.moengage.inapp.internal.html.InAppWebView
import com.moengage.inapp.internal.html.InAppWebViewClient
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.ViewDimension
import com.moengage.inapp.internal.model.actions.DismissAction
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.ActionType

internal class HtmlViewEngine(
    override val activity: Activity,
    private val htmlCampaignPayload: HtmlCampaignPayload,
    override val viewCreationMeta: ViewCreationMeta
) : BaseViewEngine(activity, htmlCampaignPayload, viewCreationMeta) {

    private val tag = "InApp_5.2.1_HtmlViewEngine"

    /**
     * Stays null if the asset download failed; createInApp returns it, and dismissInApp reads it
     * when back is pressed after creation.
     */
    private var inAppView: View? = null

    private val statusBarHeight: Int

    private val parentViewDimensions: ViewDimension

    /**
     * Both values are copied from viewCreationMeta; statusBarHeight is only logged here, while
     * parentViewDimensions sizes the root container.
     */
    init {
        statusBarHeight = viewCreationMeta.statusBarHeight
        parentViewDimensions = viewCreationMeta.deviceDimensions
    }

    @WorkerThread
    override fun createInApp(): View? {
        Logger.v(
            "$tag createInApp() : " +
                "Will try to create in-app view for campaign-id: ${htmlCampaignPayload.campaignId}"
        )
        Logger.v(
            "$tag createInApp() : " +
                "Device Dimensions: $parentViewDimensions, Status Bar statusBarHeight: $statusBarHeight"
        )
        // A failed download leaves inAppView null, so the caller receives null and no view is
        // built.
        if (downloadAssets()) {
            inAppView = createPrimaryContainer()
        }

        return inAppView
    }

    private fun downloadAssets(): Boolean {
        // With no htmlAssets there is nothing to download, and the method returns true.
        htmlCampaignPayload.htmlAssets?.let { htmlAssets ->
            val assetsArray = htmlAssets.assets
            val savedFiles = InAppFileManager(activity).downloadAndSaveHtmlAssets(
                htmlCampaignPayload.campaignId,
                assetsArray
            )
            // Every asset must be saved: with 3 assets and 2 saved files, a download-failure stat
            // is recorded for the campaign and creation is aborted.
            if (savedFiles != assetsArray.size) {
                InAppDelegator
                    .getStatsLoggerForInstance()
                    .updateStatForCampaign(
                        campaignPayload,
                        MoEUtils.currentISOTime(),
                        "IMP_FILE_DWNLD_FLR"
                    )

                Logger.e("$tag downloadAssets() : can't create in-app, download assets failed.")
                return false
            }
        }

        return true
    }

    /**
     * Creates the root view as a RelativeLayout of the device dimensions and delegates
     * Html view creation.
     */
    private fun createPrimaryContainer(): View {
        val containerLayout = RelativeLayout(activity)
        containerLayout.id = HTML_CONTAINER_ID
        // Set the main layout dimensions to match the device dimensions
        val layoutParams = RelativeLayout.LayoutParams(
            parentViewDimensions.width, parentViewDimensions.height
        )
        containerLayout.layoutParams = layoutParams
        // The assets path is built from the same campaign id that downloadAssets used, so the
        // WebView base URL points at the files just saved.
        createWebView(containerLayout, InAppFileManager(activity).getHtmlAssetsPath(htmlCampaignPayload.campaignId))
        handleBackPress(containerLayout)
        return containerLayout
    }

    @MainThread
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createWebView(containerLayout: ViewGroup, assetsPath: String) {
        // The WebView is created and configured on the UI thread; when this is called from the
        // worker thread in createInApp, the block is posted and runs later.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                Logger.v("$tag createWebView() : will create webview.")
                val webView = InAppWebView(activity)
                webView.id = ViewCompat.generateViewId()
                val webSettings: WebSettings = webView.settings
                // JavaScript follows the SDK config, and file access lets the page load the
                // downloaded assets through the file base URL.
                webSettings.javaScriptEnabled = SdkConfig.getConfig().inApp.isJavascriptEnabled
                webSettings.useWideViewPort = true
                webSettings.loadWithOverviewMode = true
                webSettings.displayZoomControls = false
                webSettings.domStorageEnabled = true
                webSettings.allowFileAccess = true
                webView.webViewClient = InAppWebViewClient(htmlCampaignPayload)
                // The interface is exposed to page scripts under the name moengageInternal and is
                // given the activity, the payload and the container layout.
                webView.addJavascriptInterface(
                    HtmlJavaScriptInterface(activity, htmlCampaignPayload, containerLayout),
                    "moengageInternal"
                )
                // The base URL makes relative asset references in the HTML resolve inside the
                // local assets directory.
                webView.loadDataWithBaseURL(
                    getBaseUrlPath(assetsPath),
                    htmlCampaignPayload.htmlPayload, "text/html", "utf-8", null
                )
                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                webView.layoutParams = layoutParams
                containerLayout.addView(webView)
            }
        })
    }

    private fun getBaseUrlPath(assetsPath: String): String {
        return "file://$assetsPath/"
    }

    private fun dismissInApp() {
        // Builds a DISMISS action and hands it to ActionManager together with the stored view and
        // the campaign payload.
        val actionManager = ActionManager()
        actionManager.onActionPerformed(
            activity,
            inAppView,
            DismissAction(ActionType.DISMISS),
            campaignPayload
        )
    }

    /**
     * Attaches focus and a key listener to the given in-app view so that when the user presses
     * the hardware back button, the in-app is closed.
     */
    private fun handleBackPress(inAppView: View) {
        // A view receives key events only while it is focused, so the container is made focusable,
        // including in touch mode, and requests focus before the listener is attached.
        inAppView.isClickable = true
        inAppView.isFocusable = true
        inAppView.isFocusableInTouchMode = true
        inAppView.requestFocus()
        inAppView.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                Logger.v("$tag onFocusChanged() : ${v.id} : $hasFocus ${v.findFocus()?.id}")
            }
        }
        inAppView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                try {
                    Logger.v("$tag inAppView() : onKey() : $keyCode ${keyEvent.action}")
                    // Only the ACTION_DOWN of the back key dismisses, so the matching ACTION_UP
                    // cannot trigger a second dismissal; returning true consumes the event.
                    if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        Logger.v("$tag handleBackPress() : on back button pressed")
                        dismissInApp()
                        return true
                    }
                } catch (e: Exception) {
                    // Errors are logged, and the key is then reported as not handled.
                    Logger.e("$tag onKey() : ", e)
                }
                return false
            }
        })
    }
}
