/*
 * Shows a test in-app campaign, as the dashboard's test push asks: the campaign is fetched from
 * the test endpoint and shown at once on the current activity, with no eligibility check. A
 * self-handled test campaign goes to the registered self-handled listener. When the campaign
 * cannot be shown, a toast tells the tester why.
 */
package com.moengage.inapp.internal.tasks

import android.content.Context
import android.widget.Toast
import com.moengage.core.LogLevel
import com.moengage.core.internal.data.getUserIdentifiers
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.inapp.internal.ERROR_MESSAGE_COULD_NOT_CREATE_VIEW
import com.moengage.inapp.internal.ERROR_MESSAGE_TEST_CAMPAIGN
import com.moengage.inapp.internal.ERROR_MESSAGE_UNSUPPORTED_ORIENTATION
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_SELF_HANDLED
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.SelfHandledCallback
import com.moengage.inapp.internal.canShowInAppInCurrentOrientation
import com.moengage.inapp.internal.getCurrentOrientation
import com.moengage.inapp.internal.getViewCreationMeta
import com.moengage.inapp.internal.model.SelfHandledCampaignPayload
import com.moengage.inapp.internal.onSelfHandledAvailable
import kotlinx.serialization.json.JsonObject

/**
 * Each instance serves one campaign id; show() runs the whole fetch-and-display path on the
 * calling thread, and only the error toasts are explicitly posted to the main thread.
 */
internal class ShowTestInApp(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val campaignId: String
) {
    private val tag = "${MODULE_TAG}ShowTestInApp"

    /**
     * The steps run in a fixed order: fetch, self-handled hand-off, activity check, orientation
     * check, view build, attach. Each failed check ends the call, and all but the missing-activity
     * case show a toast; eligibility rules are never consulted.
     */
    fun show() {
        try {
            sdkInstance.logger.log { "$tag show() : campaign: $campaignId" }
            // The request carries the device type and the user identifiers encoded as a JSON
            // object; if the encoded element were not an object, the cast would throw and the
            // catch below would report the generic error.
            val payload = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).fetchTestCampaignPayload(
                campaignId,
                CoreUtils.getDeviceType(context),
                getDefaultJsonSerializer().encodeToJsonElement(
                    UserIdentifiers.serializer(),
                    context.getUserIdentifiers(sdkInstance)
                ) as JsonObject
            )
            if (payload == null) {
                showError(ERROR_MESSAGE_TEST_CAMPAIGN)
                return
            }
            // Self-handled campaigns are handed off before any activity is looked up, so they go
            // out even with no activity. A payload of another class becomes null through the safe
            // cast, and the callback is null when no listener is registered.
            if (payload.templateType == IN_APP_TEMPLATE_TYPE_SELF_HANDLED) {
                onSelfHandledAvailable(
                    sdkInstance,
                    payload as? SelfHandledCampaignPayload,
                    null,
                    InAppInstanceProvider.getCacheForInstance(sdkInstance).selfHandledListener
                        ?.let { SelfHandledCallback.Listener(it) }
                )
                return
            }
            val activity = InAppModuleManager.activity
            // Without an activity the call ends with only a log line, so the tester sees no toast.
            if (activity == null) {
                sdkInstance.logger.log { "$tag show() : No activity to show the test in-app on" }
                return
            }
            if (!canShowInAppInCurrentOrientation(getCurrentOrientation(activity), payload.supportedOrientations)) {
                showError(ERROR_MESSAGE_UNSUPPORTED_ORIENTATION)
                return
            }
            val viewHandler = InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
            val view = viewHandler.buildInApp(payload, getViewCreationMeta(context))
            if (view == null) {
                showError(ERROR_MESSAGE_COULD_NOT_CREATE_VIEW)
                return
            }
            viewHandler.addInAppToViewHierarchy(activity, view, payload)
        } catch (t: Throwable) {
            // Any Throwable from the steps above ends here and is reported as the generic
            // test-campaign error.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag show() : " }
            showError(ERROR_MESSAGE_TEST_CAMPAIGN)
        }
    }

    /**
     * Toast needs a thread with a looper, so the toast is posted to the main thread because show()
     * may run elsewhere.
     */
    private fun showError(message: String) {
        sdkInstance.logger.log(LogLevel.ERROR) { "$tag showError() : $campaignId, $message" }
        postOnMainThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
