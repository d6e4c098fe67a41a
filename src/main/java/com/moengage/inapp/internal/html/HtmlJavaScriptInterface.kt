/*
 * The JavaScript bridge of HTML in-apps, added to each InAppWebView under the name
 * "moengageInternal". Each call from the page is checked and parsed here (attributes through
 * WebPayloadParser), then tracked through the core or performed as an in-app action by
 * ActionHandler on the UI thread.
 */
package com.moengage.inapp.internal.html

import android.app.Activity
import android.view.View
import android.webkit.JavascriptInterface
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.jsonToMap
import com.moengage.core.model.GeoLocation
import com.moengage.inapp.internal.ActionHandler
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.isValidJavaScriptString
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.actions.CallAction
import com.moengage.inapp.internal.model.actions.CopyAction
import com.moengage.inapp.internal.model.actions.DismissAction
import com.moengage.inapp.internal.model.actions.NavigateToSettingsAction
import com.moengage.inapp.internal.model.actions.ShareAction
import com.moengage.inapp.internal.model.actions.SmsAction
import com.moengage.inapp.internal.trackInAppClicked
import com.moengage.inapp.model.CampaignData
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.actions.CustomAction
import com.moengage.inapp.model.actions.NavigationAction
import com.moengage.inapp.model.actions.RequestNotificationAction
import com.moengage.inapp.model.enums.ActionType
import com.moengage.inapp.model.enums.NavigationType
import org.json.JSONObject

/**
 * Keys of the JSON objects the page passes to the user attribute, click and rating calls.
 */
private const val USER_ATTRIBUTE_NAME = "name"
private const val USER_ATTRIBUTE_VALUE = "value"
private const val USER_ATTRIBUTE_WIDGET_ID = "widgetId"
private const val USER_ATTRIBUTE_RATING = "rating"
private const val USER_ATTRIBUTE_LATITUDE = "latitude"
private const val USER_ATTRIBUTE_LONGITUDE = "longitude"

/**
 * One instance serves one campaign payload. When inAppView is null, every call routed through
 * perform is logged and dropped, while the tracking and attribute calls still reach the core.
 */
internal class HtmlJavaScriptInterface(
    private val activity: Activity,
    private val payload: HtmlCampaignPayload,
    private val inAppView: View?,
    private val sdkInstance: SdkInstance
) {

    private val tag = "${MODULE_TAG}HtmlJavaScriptInterface"

    /**
     * Analytics and repository calls get the application context. The activity itself is only used
     * by perform, for runOnUiThread and ActionHandler.
     */
    private val context = activity.applicationContext

    private val webPayloadParser = WebPayloadParser()

    /**
     * The three attribute strings and the non-interactive flag go to the parser as given. Its
     * result is tracked with the event under this SDK instance's id.
     */
    @JavascriptInterface
    fun trackEvent(
        eventName: String?,
        generalAttrJson: String?,
        locationAttrJson: String?,
        dateAttrJson: String?,
        isNonInteractive: Boolean
    ) = bridgeCall("trackEvent") {
        // A null event name, or one that fails the string check, ends the call without tracking
        // anything.
        if (eventName == null || !isValidJavaScriptString(eventName)) return@bridgeCall
        val properties =
            webPayloadParser.toProperties(generalAttrJson, locationAttrJson, dateAttrJson, isNonInteractive)
        MoEAnalyticsHelper.trackEvent(context, eventName, properties, sdkInstance.instanceMeta.instanceId)
    }

    /**
     * [userAttrJson] holds "name" and "value" (a string, number or boolean).
     */
    @JavascriptInterface
    fun setUserAttribute(userAttrJson: String?) = bridgeCall("setUserAttribute") {
        val json = toJson(userAttrJson) ?: return@bridgeCall
        // JSONObject.getString and get throw JSONException when a key is missing. bridgeCall
        // catches and logs it, so a partial payload sets nothing.
        setUserAttribute(json.getString(USER_ATTRIBUTE_NAME), json.get(USER_ATTRIBUTE_VALUE))
    }

    /**
     * [userAttrJson] holds "name", "latitude" and "longitude".
     */
    @JavascriptInterface
    fun setUserLocation(userAttrJson: String?) = bridgeCall("setUserLocation") {
        val json = toJson(userAttrJson) ?: return@bridgeCall
        // Both coordinates must be numbers or numeric strings; otherwise getDouble throws and no
        // location is saved.
        val location = GeoLocation(json.getDouble(USER_ATTRIBUTE_LATITUDE), json.getDouble(USER_ATTRIBUTE_LONGITUDE))
        setUserAttribute(json.getString(USER_ATTRIBUTE_NAME), location)
    }

    /**
     * [ratingJson] holds "rating", saved as the user attribute "rating".
     */
    @JavascriptInterface
    fun trackRating(ratingJson: String?) = bridgeCall("trackRating") {
        val json = toJson(ratingJson) ?: return@bridgeCall
        // The rating is always stored as a Double, so a page value of 4 is saved as 4.0.
        setUserAttribute(USER_ATTRIBUTE_RATING, json.getDouble(USER_ATTRIBUTE_RATING))
    }

    /**
     * Records a click on the in-app; [clickJson] may hold the "widgetId" clicked.
     */
    @JavascriptInterface
    fun trackClick(clickJson: String?) = bridgeCall("trackClick") {
        // No click JSON, or one without a numeric widgetId, gives -1. Malformed JSON throws inside
        // bridgeCall instead, and no click is tracked.
        val widgetId = toJson(clickJson)?.optInt(USER_ATTRIBUTE_WIDGET_ID, -1) ?: -1
        trackInAppClicked(
            context, sdkInstance, CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext), widgetId
        )
    }

    /**
     * Calls perform directly, without bridgeCall's per-call log line or its catch.
     */
    @JavascriptInterface
    fun dismissInApp() = perform(DismissAction(ActionType.DISMISS))

    /**
     * The three navigation calls differ only in NavigationType; the string check and parsing
     * happen in navigate.
     */
    @JavascriptInterface
    fun navigateToScreen(screenName: String?, kvPairJson: String?) =
        navigate(NavigationType.SCREEN, screenName, kvPairJson)

    @JavascriptInterface
    fun openDeepLink(url: String?, kvPairJson: String?) = navigate(NavigationType.DEEP_LINKING, url, kvPairJson)

    @JavascriptInterface
    fun openRichLanding(url: String?, kvPairJson: String?) = navigate(NavigationType.RICH_LANDING, url, kvPairJson)

    @JavascriptInterface
    fun share(content: String?) {
        // This path skips bridgeCall, so null or invalid content is dropped without any log line.
        if (content != null && isValidJavaScriptString(content)) perform(ShareAction(ActionType.SHARE, content))
    }

    @JavascriptInterface
    fun call(mobileNumber: String?) {
        if (mobileNumber != null && isValidJavaScriptString(mobileNumber)) {
            perform(CallAction(ActionType.CALL, mobileNumber))
        }
    }

    @JavascriptInterface
    fun sms(mobileNumber: String?, message: String?) {
        if (mobileNumber == null || !isValidJavaScriptString(mobileNumber)) return
        // Only the number is required. An invalid or null message still sends the SMS action, with
        // an empty body.
        perform(SmsAction(ActionType.SMS, mobileNumber, message?.takeIf { isValidJavaScriptString(it) } ?: ""))
    }

    @JavascriptInterface
    fun copyText(textToCopy: String?, message: String?) {
        if (textToCopy == null || !isValidJavaScriptString(textToCopy)) return
        // An invalid message only removes the toast text; the copy itself still happens.
        val toastMessage = message?.takeIf { isValidJavaScriptString(it) }
        perform(CopyAction(ActionType.COPY_TEXT, toastMessage, textToCopy))
    }

    @JavascriptInterface
    fun customAction(kvPairJson: String?) = bridgeCall("customAction") {
        // Without valid JSON the custom action still fires, carrying an empty map.
        perform(CustomAction(ActionType.CUSTOM_ACTION, toJson(kvPairJson)?.jsonToMap() ?: emptyMap()))
    }

    @JavascriptInterface
    fun requestNotificationPermission() = bridgeCall("requestNotificationPermission") {
        // The stored count of earlier push permission requests is read on the bridge thread and
        // travels with the action.
        val requestCount =
            InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).getPushPermissionRequestCount()
        perform(RequestNotificationAction(ActionType.REQUEST_NOTIFICATION_PERMISSION, requestCount))
    }

    @JavascriptInterface
    fun navigateToNotificationSettings() =
        perform(NavigateToSettingsAction(ActionType.NAVIGATE_SETTINGS_NOTIFICATIONS))

    /**
     * The URL or screen name must pass the string check. The key-value pairs stay null, not empty,
     * when absent, unlike in customAction.
     */
    private fun navigate(navigationType: NavigationType, url: String?, kvPairJson: String?) = bridgeCall("navigate") {
        if (url == null || !isValidJavaScriptString(url)) return@bridgeCall
        perform(NavigationAction(ActionType.NAVIGATE, navigationType, url, toJson(kvPairJson)?.jsonToMap()))
    }

    /**
     * Shared by the attribute, location and rating calls. An invalid name drops the value with no
     * log line.
     */
    private fun setUserAttribute(name: String, value: Any) {
        if (!isValidJavaScriptString(name)) return
        MoEAnalyticsHelper.setUserAttribute(context, name, value, sdkInstance.instanceMeta.instanceId)
    }

    /**
     * A JSON object from the page, or null when the page passed nothing valid.
     */
    private fun toJson(json: String?): JSONObject? =
        if (json != null && isValidJavaScriptString(json)) JSONObject(json) else null

    /**
     * Actions touch views, so they run on the UI thread; the bridge calls in on its own thread.
     */
    private fun perform(action: Action) {
        // With no in-app view, ActionHandler has nothing to act on, so the action is logged and
        // dropped.
        val view = inAppView ?: run {
            sdkInstance.logger.log(Logger.ERROR) { "$tag perform() : in-app view is null, cannot perform $action" }
            return
        }
        // A new ActionHandler is built per action and runs later on the UI thread. This method
        // returns before the action happens, so bridgeCall's catch never sees the action's
        // failures.
        activity.runOnUiThread { ActionHandler(activity, sdkInstance).onActionPerformed(view, action, payload) }
    }

    private fun bridgeCall(name: String, block: () -> Unit) {
        try {
            // Logged before the block runs, so every wrapped call shows up in the logs even when
            // its block returns early.
            sdkInstance.logger.log { "$tag $name() : campaign-id: ${payload.campaignId}" }
            block()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag $name() : " }
        }
    }
}
