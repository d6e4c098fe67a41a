/*
 * Performs the click actions of an in-app: the widget actions of a native in-app, the rating
 * bar's rating change and the calls of the HTML JavaScript bridge all end in onActionPerformed.
 * Navigation and custom actions are first offered to the app's OnClickActionListener.
 */
package com.moengage.inapp.internal

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.evaluator.ConditionEvaluator
import com.moengage.inapp.internal.engine.setExitAnimation
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.actions.CallAction
import com.moengage.inapp.internal.model.actions.ConditionAction
import com.moengage.inapp.internal.model.actions.CopyAction
import com.moengage.inapp.internal.model.actions.RatingChangeAction
import com.moengage.inapp.internal.model.actions.SetTextAction
import com.moengage.inapp.internal.model.actions.ShareAction
import com.moengage.inapp.internal.model.actions.SmsAction
import com.moengage.inapp.internal.model.actions.TrackAction
import com.moengage.inapp.internal.model.actions.UserInputAction
import com.moengage.inapp.internal.model.enums.DataTrackType
import com.moengage.inapp.model.CampaignData
import com.moengage.inapp.model.ClickData
import com.moengage.inapp.model.InAppBaseData
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.actions.CustomAction
import com.moengage.inapp.model.actions.NavigationAction
import com.moengage.inapp.model.actions.RequestNotificationAction
import com.moengage.inapp.model.enums.ActionType
import com.moengage.inapp.model.enums.NavigationType
import org.json.JSONObject

/**
 * Performs each action against the activity an in-app is shown on, for one SDK instance. The
 * handler keeps no state between calls beyond that activity and instance. onActionPerformed
 * dispatches on the action type to one private handler per type. Rating-change, condition and
 * user-input actions call onActionPerformed again for their nested actions, with the same view and
 * payload. So v must be an ancestor of every widget that a nested action looks up by
 * WIDGET_BASE_ID plus its widget id. Events and user attributes are tracked through
 * MoEAnalyticsHelper under this instance's instance id.
 */
internal class ActionHandler(private val activity: Activity, private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}ActionHandler"

    /**
     * Performs [action] for the in-app [v] of campaign [payload]. Failures are logged, never thrown.
     */
    fun onActionPerformed(v: View, action: Action, payload: CampaignPayload) {
        // Each nested call has its own try, so a failing nested action is logged on its own and
        // the other actions in its list still run.
        try {
            sdkInstance.logger.log { "$tag onActionPerformed() : campaign-id: ${payload.campaignId}, $action" }
            // Each cast below throws ClassCastException if the action's object does not match its
            // type; the catch at the end logs that.
            when (action.actionType) {
                ActionType.DISMISS -> {
                    // The exit animation is set on the view before the view handler is asked to
                    // dismiss it.
                    setExitAnimation(activity, v, payload)
                    // The dismissal is tracked only when dismissInApp returns true; when it
                    // returns false, nothing is tracked.
                    if (InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
                            .dismissInApp(activity, payload.toInAppConfigMeta(sdkInstance), v)
                    ) trackInAppDismissed(activity, sdkInstance, CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext))
                }
                ActionType.TRACK_DATA -> trackAction(action as TrackAction, payload)
                ActionType.NAVIGATE -> navigateAction(action as NavigationAction, payload)
                ActionType.SHARE -> shareAction(action as ShareAction)
                ActionType.COPY_TEXT -> copyAction(action as CopyAction)
                ActionType.CALL -> callAction(action as CallAction)
                ActionType.SMS -> smsAction(action as SmsAction)
                // A custom action is only offered to the listener; its boolean result is ignored
                // and the library does nothing more.
                ActionType.CUSTOM_ACTION -> onClickListener(action as CustomAction, payload)
                ActionType.CONDITION_ACTION -> conditionAction(v, action as ConditionAction, payload)
                ActionType.USER_INPUT -> userInputAction(v, action as UserInputAction, payload)
                ActionType.REQUEST_NOTIFICATION_PERMISSION ->
                    requestNotificationPermission(action as RequestNotificationAction)
                ActionType.NAVIGATE_SETTINGS_NOTIFICATIONS -> navigateToNotificationSettings()
                // The nested actions run in list order and may nest further; each one is
                // dispatched like a top-level action.
                ActionType.RATING_CHANGE ->
                    (action as RatingChangeAction).actions.forEach { onActionPerformed(v, it, payload) }
                ActionType.SET_TEXT -> setTextAction(v, action as SetTextAction)
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers errors such as a missing navigation class, so no
            // action can crash the host activity.
            sdkInstance.logger.log(Logger.ERROR, t) { "$tag onActionPerformed() : " }
        }
    }

    private fun trackAction(action: TrackAction, payload: CampaignPayload) {
        // Analytics calls get the application context, not the activity.
        val context = activity.applicationContext
        when (action.trackType) {
            DataTrackType.EVENT -> {
                val properties = Properties()
                action.attributes.forEach { (key, value) -> properties.addAttribute(key, value) }
                MoEAnalyticsHelper.trackEvent(context, action.name, properties, sdkInstance.instanceMeta.instanceId)
            }
            DataTrackType.USER_ATTRIBUTE -> {
                // A user-attribute action without a value tracks nothing; the early return also
                // skips the log line below.
                val value = action.value ?: return
                MoEAnalyticsHelper.setUserAttribute(context, action.name, value, sdkInstance.instanceMeta.instanceId)
            }
        }
        sdkInstance.logger.log { "$tag trackAction() : tracked ${action.trackType} ${action.name} for ${payload.campaignId}" }
    }

    private fun navigateAction(action: NavigationAction, payload: CampaignPayload) {
        // The listener is asked first, even for a blank URL; when it returns true, the library
        // neither checks the URL nor starts anything.
        if (onClickListener(action, payload)) return
        if (action.navigationUrl.isBlank()) {
            sdkInstance.logger.log(Logger.ERROR) { "$tag navigateAction() : navigation url is blank" }
            return
        }
        // A null map of key-value pairs adds no extras or query parameters.
        val keyValuePairs = action.keyValuePairs ?: emptyMap()
        val intent = when (action.navigationType) {
            // For SCREEN, navigationUrl is a class name; Class.forName throws for an unknown name,
            // and onActionPerformed logs that.
            NavigationType.SCREEN -> Intent(activity, Class.forName(action.navigationUrl)).apply {
                keyValuePairs.forEach { (key, value) -> putExtraValue(this, key, value) }
            }
            NavigationType.DEEP_LINKING, NavigationType.RICH_LANDING -> {
                val builder = Uri.parse(action.navigationUrl).buildUpon()
                keyValuePairs.forEach { (key, value) -> builder.appendQueryParameter(key, value.toString()) }
                Intent(Intent.ACTION_VIEW, builder.build())
            }
        }
        // Throws ActivityNotFoundException when nothing handles the intent; the caller's catch
        // logs it.
        activity.startActivity(intent)
    }

    /**
     * Int, Long, Double and Boolean keep their type as extras; any other value, such as a Float
     * 2.5f, is stored as the string "2.5".
     */
    private fun putExtraValue(intent: Intent, key: String, value: Any) {
        when (value) {
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
    }

    /**
     * Offers [action] to the app's OnClickActionListener; returns true when the app consumed it.
     */
    private fun onClickListener(action: Action, payload: CampaignPayload): Boolean {
        // With no listener this returns false, so navigateAction goes on to start the intent
        // itself.
        val listener = InAppInstanceProvider.getCacheForInstance(sdkInstance).clickActionListener ?: run {
            sdkInstance.logger.log { "$tag onClickListener() : no click action listener set" }
            return false
        }
        // A new InAppBaseData is built for every click, with the account meta of this instance.
        val data = InAppBaseData(
            CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext),
            accountMetaForInstance(sdkInstance)
        )
        return listener.onClick(ClickData(data, action))
    }

    private fun shareAction(action: ShareAction) {
        // A blank share text opens no chooser.
        if (action.shareText.isBlank()) return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, action.shareText)
        // The chooser has no title (null).
        activity.startActivity(Intent.createChooser(intent, null))
    }

    private fun copyAction(action: CopyAction) {
        if (action.textToCopy.isBlank()) return
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's label is empty; only the copied text matters here.
        clipboard.setPrimaryClip(ClipData.newPlainText("", action.textToCopy))
        // The toast is optional: the text is copied even when the message is null or blank.
        if (!action.message.isNullOrBlank()) Toast.makeText(activity, action.message, Toast.LENGTH_SHORT).show()
    }

    private fun callAction(action: CallAction) {
        if (action.phoneNumber.isBlank()) return
        // The number is encoded for the URI; for example, "+1 555" becomes "tel:%2B1%20555".
        // ACTION_DIAL only opens the dialer, so it needs no call permission.
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(action.phoneNumber)}")))
    }

    private fun smsAction(action: SmsAction) {
        if (action.phoneNumber.isBlank()) return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(action.phoneNumber)}"))
        // The message goes in the "sms_body" extra, which messaging apps read as the draft text.
        activity.startActivity(intent.putExtra("sms_body", action.message))
    }

    /**
     * Evaluates each condition against the input of the widget [ConditionAction.widgetId] and
     * performs the actions of every condition that holds.
     */
    private fun conditionAction(v: View, action: ConditionAction, payload: CampaignPayload) {
        // Without the rating widget, no condition is evaluated.
        val rating = getRating(v, action.widgetId) ?: return
        // The rating becomes a Double under IN_APP_RATING_ATTRIBUTE; for example, 3.5f becomes
        // 3.5, which the conditions are evaluated against.
        val attributes = JSONObject().put(IN_APP_RATING_ATTRIBUTE, rating.toDouble())
        action.conditions.forEach { condition ->
            if (ConditionEvaluator(condition.conditionAttribute, attributes).evaluate()) {
                condition.actions.forEach { onActionPerformed(v, it, payload) }
            }
        }
    }

    /**
     * Reads the rating of widget [UserInputAction.widgetId]; tracked events carry it under
     * "rating", tracked user attributes take it as their value, other actions run as they are.
     */
    private fun userInputAction(v: View, action: UserInputAction, payload: CampaignPayload) {
        // If the rating widget is missing, none of the nested actions run, not even those that are
        // not track actions.
        val rating = getRating(v, action.widgetId) ?: return
        action.actions.forEach { nested ->
            if (nested !is TrackAction) return@forEach onActionPerformed(v, nested, payload)
            val context = activity.applicationContext
            val appId = sdkInstance.instanceMeta.instanceId
            when (nested.trackType) {
                DataTrackType.EVENT -> {
                    val properties = Properties()
                    nested.attributes.forEach { (key, value) -> properties.addAttribute(key, value) }
                    // The rating is added to the event's properties after the action's own
                    // attributes.
                    properties.addAttribute(IN_APP_RATING_ATTRIBUTE, rating.toDouble())
                    MoEAnalyticsHelper.trackEvent(context, nested.name, properties, appId)
                }
                DataTrackType.USER_ATTRIBUTE ->
                    MoEAnalyticsHelper.setUserAttribute(context, nested.name, rating.toDouble(), appId)
            }
        }
    }

    private fun getRating(v: View, widgetId: Int): Float? {
        // Widget views carry the id WIDGET_BASE_ID + widgetId. A view with that id that is not a
        // RatingBar counts as missing.
        val ratingBar = v.findViewById<View>(WIDGET_BASE_ID + widgetId) as? RatingBar
        if (ratingBar == null) sdkInstance.logger.log(Logger.ERROR) { "$tag getRating() : no rating widget $widgetId" }
        // Returns null when the widget is missing, and its callers then skip all their actions.
        return ratingBar?.rating
    }

    private fun setTextAction(v: View, action: SetTextAction) {
        // Unlike getRating, a missing text widget is skipped without a log line.
        val textView = v.findViewById<View>(WIDGET_BASE_ID + action.widgetId) as? TextView ?: return
        textView.text = action.content
    }

    /**
     * Asks for the notification permission. Before Android 13, or after two requests (when the
     * system no longer shows its prompt), the app's notification settings are opened instead.
     */
    private fun requestNotificationPermission(action: RequestNotificationAction) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). When
        // requestCount is 2 or more, the settings screen opens instead of a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || action.requestCount >= 2) {
            navigateToNotificationSettings()
            return
        }
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // If the permission is already granted, nothing happens: neither a prompt nor the settings
        // screen.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return
        // The system's answer reaches the activity's onRequestPermissionsResult with
        // NOTIFICATION_PERMISSION_REQUEST_CODE.
        activity.requestPermissions(arrayOf(permission), NOTIFICATION_PERMISSION_REQUEST_CODE)
    }

    private fun navigateToNotificationSettings() {
        // EXTRA_APP_PACKAGE makes the settings screen open on this app's own notification
        // settings.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        activity.startActivity(intent)
    }
}

/**
 * The request code that requestNotificationPermission passes to requestPermissions.
 */
private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
