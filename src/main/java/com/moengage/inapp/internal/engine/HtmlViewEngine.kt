/*
 * Builds the view for an HTML in-app campaign. createInApp, which runs off the main thread, first
 * makes sure every HTML asset is on disk. Only then does it ask the subclass for its primary
 * container and store the result in inAppView. createWebView posts work to the current activity's
 * UI thread to build a WebView that loads the campaign HTML with the asset directory as its base
 * URL. WebView setup failures are not thrown: they are logged and recorded through a per-instance
 * cache flag.
 */
package com.moengage.inapp.internal.engine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.core.view.ViewCompat
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.html.HtmlJavaScriptInterface
import com.moengage.inapp.internal.html.InAppWebView
import com.moengage.inapp.internal.html.InAppWebViewClient
import com.moengage.inapp.internal.logDeliveryFailureOnExceptionIfRequired
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Scripts in the campaign HTML reach the JavaScript interface under this name.
 */
internal const val INTERFACE_NAME: String = "moengageInternal"

/**
 *  "text/html", represents a String consisting of HTML data in the same general format
 *  as would be used for an entity body of a HTTP message using a MIME type of "text/html".
 */
internal const val HTML_MIME_TYPE = "text/html"

/**
 * Encoding of the data
 */
internal const val HTML_ENCODING = "utf-8"

/**
 * URI scheme prefix for local file://
 */
internal const val FILE_URI_SCHEME_PREFIX = "file://"

/**
 * Ends the base URL so it points at a directory.
 */
internal const val FILE_PATH_SEPARATOR = "/"

internal abstract class HtmlViewEngine(
    context: Context,
    internal val sdkInstance: SdkInstance,
    internal val payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) : BaseViewEngine(context, payload, viewCreationMeta) {

    private val tag = "${MODULE_TAG}HtmlViewEngine"

    /**
     * Set only by createInApp after a successful asset download, so when downloading fails
     * createInApp returns whatever this already held, null on a fresh engine.
     */
    internal var inAppView: View? = null

    internal val statusBarHeight: Int = viewCreationMeta.statusBarHeight

    internal val parentViewDimensions: ViewDimension = viewCreationMeta.deviceDimensions

    @WorkerThread
    override fun createInApp(): View? {
        sdkInstance.logger.log {
            "$tag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}"
        }
        sdkInstance.logger.log {
            "$tag createInApp() : Device Dimensions: $parentViewDimensions, status bar height: $statusBarHeight"
        }
        if (downloadAssets()) {
            inAppView = createPrimaryContainer()
        }
        return inAppView
    }

    private fun downloadAssets(): Boolean {
        // A missing asset list counts as success, the same as an empty list, so campaigns without
        // local files go straight to container creation.
        val assets = payload.htmlAssets?.assets ?: return true
        if (assets.isEmpty()) {
            sdkInstance.logger.log(Logger.ERROR) {
                "$tag downloadAssets() : No assets to download."
            }
            return true
        }

        val downloaded = InAppFileManager(context, sdkInstance).downloadAndSaveHtmlAssets(
            payload.campaignId, assets
        )

        // Any shortfall fails the whole campaign: with 3 assets and 2 saved, 2 != 3, so a failure
        // stat is recorded and false is returned.
        if (downloaded != assets.size) {
            // update failure report
            updateStatForCampaign(campaignPayload, "IMP_FILE_DWNLD_FLR", sdkInstance)
            sdkInstance.logger.log(Logger.ERROR) {
                "$tag downloadAssets() : Assets download failed, cannot show inapp."
            }
            return false
        }
        return true
    }

    internal abstract fun createPrimaryContainer(): View

    @MainThread
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    internal fun createWebView(containerLayout: ViewGroup, assetsPath: String) {
        // Posted to the current activity's UI thread because a WebView has to be created and used
        // on the main thread; the WebView is bound to that activity, not to the engine's context.
        InAppModuleManager.getCurrentActivity().runOnUiThread {
            setUpWebView(assetsPath, containerLayout)
        }
    }

    private fun setUpWebView(assetsPath: String, containerLayout: ViewGroup) {
        try {
            sdkInstance.logger.log { "$tag setUpWebView() : will create web view." }
            val inAppWebView = InAppWebView(InAppModuleManager.getCurrentActivity())
            inAppWebView.id = ViewCompat.generateViewId()
            inAppWebView.settings.apply {
                // JavaScript follows a global config flag, so the page's scripts and the interface
                // added below only run when that flag enables it.
                javaScriptEnabled = GlobalCache.jsConfig.isJavaScriptEnabled

                useWideViewPort = true

                loadWithOverviewMode = true

                // hide zoom controls
                displayZoomControls = false

                // local storage
                domStorageEnabled = true
                allowFileAccess = true
            }
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )

            inAppWebView.webViewClient = InAppWebViewClient(payload)

            // Exposes a bridge object to the page's scripts under a fixed name; it is built from
            // the current activity, the payload, the container (the in-app view, which may not be
            // assigned to inAppView yet when this runs) and the SDK instance.
            inAppWebView.addJavascriptInterface(
                HtmlJavaScriptInterface(
                    InAppModuleManager.getCurrentActivity(),
                    payload, containerLayout, sdkInstance
                ),
                INTERFACE_NAME
            )

            inAppWebView.loadDataWithBaseURL(
                getBaseUrlPath(assetsPath),
                payload.htmlPayload,
                HTML_MIME_TYPE,
                HTML_ENCODING,
                null
            )
            inAppWebView.layoutParams = layoutParams
            inAppWebView.setBackgroundColor(Color.TRANSPARENT)

            // The optional customizer runs last, before the WebView is attached, so its changes
            // take precedence over the settings above.
            InAppInstanceProvider.getCacheForInstance(sdkInstance).inAppWebViewCustomizer?.invoke(inAppWebView)
            containerLayout.addView(inAppWebView)
        } catch (exception: Throwable) {
            // Because every throwable is caught here, nothing reaches the UI thread; the delivery
            // failure is logged when applicable and the instance is flagged as failed.
            Logger.print(Logger.ERROR, exception) {
                "$tag createWebView() : "
            }
            logDeliveryFailureOnExceptionIfRequired(exception, payload, sdkInstance)
            // Handle view creation failure
            InAppInstanceProvider.getCacheForInstance(sdkInstance).hasHtmlCampaignSetupFailed = true
        }
    }

    private fun getBaseUrlPath(assetsPath: String): String {
        return "$FILE_URI_SCHEME_PREFIX$assetsPath$FILE_PATH_SEPARATOR"
    }
}

/**
 * The layout gravity of an HTML nudge at [position]: top centre, bottom centre or a bottom corner.
 */
@Throws(CouldNotCreateViewException::class)
internal fun getLayoutGravityFromPositionForHtmlNudge(sdkInstance: SdkInstance, position: InAppPosition): Int {
    sdkInstance.logger.log { "${MODULE_TAG}HtmlViewEngine getLayoutGravityFromPositionForHtmlNudge() : $position" }
    return when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
        else -> throw CouldNotCreateViewException("Unsupported InApp position: $position")
    }
}
