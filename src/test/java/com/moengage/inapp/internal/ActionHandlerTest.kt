/*
 * Tests ActionHandler.onActionPerformed by running each action type against one Robolectric
 * activity, a campaign payload parsed from a minimal HTML pop-up, and a hand-built view holding a
 * rating bar and a text view. Effects are read where they land: events and user attributes
 * recorded by CoreHost, intents started on the application, the clipboard, requested permissions
 * and the text view. setUp resets the visibility flag, the recorded events and the click list, so
 * no test depends on another's order.
 */
package com.moengage.inapp.internal

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.actions.CallAction
import com.moengage.inapp.internal.model.actions.Condition
import com.moengage.inapp.internal.model.actions.ConditionAction
import com.moengage.inapp.internal.model.actions.CopyAction
import com.moengage.inapp.internal.model.actions.NavigateToSettingsAction
import com.moengage.inapp.internal.model.actions.RatingChangeAction
import com.moengage.inapp.internal.model.actions.SetTextAction
import com.moengage.inapp.internal.model.actions.ShareAction
import com.moengage.inapp.internal.model.actions.SmsAction
import com.moengage.inapp.internal.model.actions.TrackAction
import com.moengage.inapp.internal.model.actions.UserInputAction
import com.moengage.inapp.internal.model.enums.DataTrackType
import com.moengage.inapp.internal.model.enums.UserInputType
import com.moengage.inapp.internal.repository.remote.Parser
import com.moengage.inapp.model.ClickData
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.actions.CustomAction
import com.moengage.inapp.model.actions.NavigationAction
import com.moengage.inapp.model.actions.RequestNotificationAction
import com.moengage.inapp.model.enums.ActionType
import com.moengage.inapp.model.enums.NavigationType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionHandlerTest {
    private val appId = "actions-app"
    /**
     * One instance under appId serves every action, and the user attributes asserted later are
     * keyed by this id.
     */
    private val sdkInstance =
        CoreHost.initialise(RuntimeEnvironment.getApplication(), InitConfig(appId, "http://127.0.0.1:9"), false)
    private lateinit var activity: Activity
    private lateinit var inAppView: FrameLayout
    private lateinit var payload: CampaignPayload
    private val clicks = mutableListOf<Action>()

    @Before
    fun setUp() {
        // The visible flag is the process's; each test starts with none shown.
        InAppModuleManager.updateInAppVisibility(false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // These lifecycle calls register the activity with the core host before any action uses
        // it.
        CoreHost.onActivityCreated(activity)
        CoreHost.onActivityStarted(activity)
        CoreHost.onActivityResumed(activity)
        val json = JSONObject().put("campaign_id", "a1").put("campaign_name", "Actions").put("template_type", "POP_UP")
            .put("inapp_type", "HTML").put("campaign_context", JSONObject().put("cid", "a1"))
            .put("orientations", org.json.JSONArray().put("PORTRAIT")).put("payload", "<html></html>")
        // Parsing through Parser gives a real CampaignPayload; if parsing failed, the casts would
        // throw and setup would fail.
        payload = (Parser(sdkInstance).campaignFromResponse(ResponseSuccess(json.toString())) as ResultSuccess).data
            as CampaignPayload
        // Widget ids are WIDGET_BASE_ID plus the widget number, so the actions below name the
        // rating bar as 5 and the text view as 6; the bar starts at rating 4.
        inAppView = FrameLayout(activity).apply {
            addView(RatingBar(activity).apply { id = WIDGET_BASE_ID + 5; rating = 4f })
            addView(TextView(activity).apply { id = WIDGET_BASE_ID + 6 })
        }
        // Clears whatever the setup steps recorded, so each test sees only its own events.
        CoreHost.trackedEvents.clear()
        clicks.clear()
    }

    private fun perform(action: Action) = ActionHandler(activity, sdkInstance).onActionPerformed(inAppView, action, payload)

    /**
     * Pops the next intent started on the application, or null when none is left, so each call
     * checks one action's intent.
     */
    private fun nextIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun event(name: String, attributes: Map<String, Any> = emptyMap()) =
        TrackAction(ActionType.TRACK_DATA, DataTrackType.EVENT, null, name, attributes)

    @Test
    fun trackDataTracksAnEventOrSetsAUserAttributeThroughTheCore() {
        perform(event("offer_seen", mapOf("source" to "inapp")))
        perform(TrackAction(ActionType.TRACK_DATA, DataTrackType.USER_ATTRIBUTE, "gold", "tier", emptyMap()))
        val tracked = CoreHost.trackedEvents.single { it.name == "offer_seen" }
        assertEquals("offer_seen" to "inapp", tracked.name to tracked.attributes.getString("source"))
        assertEquals("gold", CoreHost.userAttributes[appId]!!["tier"])
    }

    @Test
    fun navigationAndCustomActionsGoToTheClickListenerFirst() {
        // The listener returns consume: false lets the handler go on and start the deep link, and
        // true stops it there.
        var consume = false
        MoEInAppHelper.getInstance().setClickActionListener(appId) { data: ClickData ->
            clicks.add(data.action)
            consume
        }
        val navigation = NavigationAction(ActionType.NAVIGATE, NavigationType.DEEP_LINKING, "app://shop", mapOf("tab" to "offers"))
        perform(navigation)
        // The navigation's key-value pair is appended to the deep link as a query parameter.
        assertEquals("app://shop?tab=offers", nextIntent()!!.data.toString())
        consume = true
        perform(navigation)
        assertNull(nextIntent())
        val custom = CustomAction(ActionType.CUSTOM_ACTION, mapOf("coupon" to "X1"))
        perform(custom)
        // The listener saw both navigations and the custom action, whether or not it consumed
        // them.
        assertEquals(listOf<Action>(navigation, navigation, custom), clicks)
        // Removed so the listener does not reach later tests.
        MoEInAppHelper.getInstance().setClickActionListener(appId, null)
    }

    @Test
    fun shareCallSmsAndSettingsStartTheirIntents() {
        perform(ShareAction(ActionType.SHARE, "Look at this"))
        // Share starts a chooser, so the text is read from the intent wrapped in its EXTRA_INTENT.
        val share = nextIntent()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT))
        perform(CallAction(ActionType.CALL, "+15550100"))
        // The dial URI is encoded, so the plus sign of the number appears as %2B.
        assertEquals(Intent.ACTION_DIAL to "tel:%2B15550100", nextIntent()!!.let { it.action to it.data.toString() })
        perform(SmsAction(ActionType.SMS, "5550100", "Hi"))
        assertEquals("smsto:5550100" to "Hi", nextIntent()!!.let { it.data.toString() to it.getStringExtra("sms_body") })
        perform(NavigateToSettingsAction(ActionType.NAVIGATE_SETTINGS_NOTIFICATIONS))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextIntent()!!.action)
    }

    @Test
    fun copyTextPutsTheTextOnTheClipboard() {
        perform(CopyAction(ActionType.COPY_TEXT, "Copied", "SAVE10"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SAVE10", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theRatingWidgetDrivesConditionUserInputAndSetTextActions() {
        // Both conditions compare the rating of widget 5, which is 4, with 3: greater_than holds
        // and less_than does not, so only "liked" is tracked.
        val above = JSONObject("{\"name\":\"rating\",\"operator\":\"greater_than\",\"value\":3}")
        val below = JSONObject("{\"name\":\"rating\",\"operator\":\"less_than\",\"value\":3}")
        perform(ConditionAction(ActionType.CONDITION_ACTION, listOf(Condition(above, listOf(event("liked"))),
            Condition(below, listOf(event("disliked")))), 5))
        perform(UserInputAction(ActionType.USER_INPUT, UserInputType.RATING, 5, listOf(event("rated"))))
        val tracked = CoreHost.trackedEvents.filter { it.name in setOf("liked", "disliked", "rated") }
        assertEquals(listOf("liked", "rated"), tracked.map { it.name })
        // The user-input action reads the bar's rating into its event as 4.0.
        assertEquals(4.0, tracked[1].attributes.getDouble("rating"), 0.0)
        // The set-text action under a rating change writes its content into widget 6.
        perform(RatingChangeAction(ActionType.RATING_CHANGE, listOf(SetTextAction(ActionType.SET_TEXT, 6).apply { content = "Great" })))
        assertEquals("Great", inAppView.findViewById<TextView>(WIDGET_BASE_ID + 6)!!.text.toString())
    }

    @Test
    fun requestNotificationPermissionAsksTheSystemUntilItStopsShowingThePrompt() {
        // With a count of 0 the handler requests POST_NOTIFICATIONS from the system; with 2 it
        // opens the app's notification settings instead.
        perform(RequestNotificationAction(ActionType.REQUEST_NOTIFICATION_PERMISSION, 0))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        perform(RequestNotificationAction(ActionType.REQUEST_NOTIFICATION_PERMISSION, 2))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextIntent()!!.action)
    }
}
