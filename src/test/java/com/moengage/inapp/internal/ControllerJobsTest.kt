/*
 * Integration tests of the in-app controller's jobs: choosing a campaign by priority, screen and
 * context, dismissing on a context change, frequency caps and their server sync through
 * WorkManager, delayed display, session-start and event triggers, nudges, push-to-in-app, preview,
 * activity tracking and de-initialisation. Each test calls start() with its campaigns; start()
 * writes them to a temp file served by CampaignServer, starts a fresh instance under a new app id
 * with a foreground activity, and drains. Assertions follow drain(), then read what the activity's
 * window shows or which payloads the server was asked for.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.app.ListActivity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.model.enums.InAppPosition
import com.moengage.stubs.server.CampaignServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The controller's jobs as an app meets them: campaigns come from the campaign server stand-in, the
 * core stand-in drives the library, and what shows is read off the activity's window.
 */
@RunWith(RobolectricTestRunner::class)
class ControllerJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The helper is process-wide, so each call names the test's appId to reach its instance.
     */
    private val helper = MoEInAppHelper.getInstance()
    private lateinit var server: CampaignServer
    private lateinit var sdkInstance: SdkInstance
    private lateinit var activity: Activity
    private lateinit var appId: String

    /** A pop-up whose text is its id, with a close button (widget 11). */
    private fun campaign(
        id: String, priority: Int, screens: String = "", contexts: String = "", delay: Int = 0, trigger: String? = null
    ) = """{"meta": {"campaign_id": "$id", "campaign_name": "$id", "expiry_time": 4102444800, "updated_time": 1700000000,
        "display": {"rules": {"screen_names": [$screens], "contexts": [$contexts]}, "delay": $delay}, "template_type": "POP_UP",
        "delivery": {"priority": $priority, "fc_meta": {"ignore_global_delay": false, "count": 0, "delay": 0}},
        ${trigger?.let { "\"trigger\": $it," } ?: ""}
        "campaign_context": {"cid": "$id"}, "inapp_type": "NATIVE", "orientations": ["PORTRAIT", "LANDSCAPE"], "status": "ACTIVE"},
      "payload": {"campaign_name": "$id", "template_type": "POP_UP", "inapp_type": "NATIVE", "campaign_context": {"cid": "$id"},
        "orientations": ["PORTRAIT", "LANDSCAPE"], "dismiss_interval": 0, "template_alignment": "CENTER",
        "payload": {"primary_container": {"id": 1, "position": "VERTICAL", "style": {"width": 100},
            "widgets": [{"type": "CONTAINER", "_ref": "/containers/0"}, {"type": "WIDGET", "_ref": "/widgets/1"}]},
          "containers": [{"id": 2, "position": "VERTICAL", "style": {"width": 80}, "widgets": [{"type": "WIDGET", "_ref": "/widgets/0"}]}],
          "widgets": [{"id": 10, "type": "TEXT", "component": {"content": "$id", "style": {"width": 100,
              "font": {"size": 18, "font_name": "", "color": {"r": 20, "g": 20, "b": 20, "a": 1.0}}}}},
            {"id": 11, "type": "CLOSE_BUTTON", "component": {"style": {"width": 10, "float": "RIGHT"}}, "action": [{"action_type": "DISMISS"}]}]}}}"""

    /** Serves [campaigns], starts an instance on it and a foreground activity, and syncs the meta. */
    private fun start(vararg campaigns: String, fcSettings: String = "null") {
        // The file is deleted when the JVM exits; the campaigns are joined into one JSON array,
        // with a zero sync interval and a zero minimum delay between in-apps.
        val file = File.createTempFile("campaigns", ".json").apply { deleteOnExit() }
        file.writeText("""{"sync_interval": 0, "min_delay_btw_inapps": 0, "fc_settings": $fcSettings, "campaigns": [${campaigns.joinToString()}]}""")
        server = CampaignServer.start(file, out = null)
        // A new app id per test gives a new instance, so no test reuses another's instance.
        appId = "ctrl-${System.nanoTime()}"
        sdkInstance = CoreHost.initialise(context, InitConfig(appId, server.baseUrl), false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CoreHost.onActivityCreated(activity)
        CoreHost.onActivityStarted(activity)
        CoreHost.onActivityResumed(activity)
        // drain() after the foreground call lets the meta sync finish before the test goes on.
        CoreHost.onAppForeground(context)
        drain()
    }

    @After
    fun tearDown() {
        // InAppModuleManager's visibility flag and activity are process-wide, so they are reset
        // for the next test.
        InAppModuleManager.updateInAppVisibility(false)
        InAppModuleManager.unRegisterActivity(activity)
        server.stop()
    }

    /** Lets the instance's task thread and the main looper run dry. */
    private fun drain() = repeat(4) {
        // Each of the four rounds queues a latch task behind the instance's pending tasks and then
        // idles the main looper; work that one side hands to the other runs in a later round. The
        // 10 s await does not fail the test when it runs out.
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.submitRunnable { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects the text of every TextView under the given view, depth first.
     */
    private fun shownTexts(view: View = activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Keeps the requests whose path contains "/campaign/" and takes the last path segment, the
     * campaign id, so a fetch of fits gives "fits".
     */
    private fun payloadsFetched() = server.received.map { it.path }.filter { "/campaign/" in it }.map { it.substringAfterLast('/') }

    private fun showInApp() {
        helper.showInApp(activity, appId)
        drain()
    }

    private fun closeInApp() {
        // The close button is widget 11 of the campaign template.
        activity.window.decorView.findViewById<View>(WIDGET_BASE_ID + 11)!!.performClick()
        drain()
    }

    /**
     * The plain Activity's class name, quoted for the JSON screen_names list.
     */
    private val screen = "\"android.app.Activity\""

    @Test
    fun showInAppPicksTheHighestPriorityCampaignEligibleOnThisScreenAndContext() {
        start(
            campaign("low", 10), campaign("fits", 100, screens = screen, contexts = "\"checkout\""),
            campaign("otherScreen", 300, screens = "\"com.example.OtherActivity\""),
            campaign("otherContext", 200, contexts = "\"sale\"")
        )
        helper.setInAppContext(setOf("checkout"), appId)
        showInApp()
        // otherScreen (300) and otherContext (200) fail their rules, and low (10) ranks below fits
        // (100), so only fits' payload is fetched.
        assertEquals(listOf("fits"), payloadsFetched())
        assertTrue(shownTexts().contains("fits"))
    }

    @Test
    fun aContextChangeDismissesTheInAppThatNoLongerFits() {
        start(campaign("fits", 100, contexts = "\"checkout\""))
        helper.setInAppContext(setOf("checkout"), appId)
        showInApp()
        assertTrue(shownTexts().contains("fits"))
        helper.setInAppContext(setOf("sale"), appId)
        drain()
        // Switching the context to sale removes the view and clears the visibility flag.
        assertFalse(shownTexts().contains("fits"))
        assertFalse(InAppModuleManager.isInAppVisible)
    }

    @Test
    fun aCappedCampaignStopsShowingOnceItsCapIsReachedUntilTheNextSession() {
        // The session cap allows one show per session: after one show and a close, the second
        // showInApp fetches nothing, and a new session lets the campaign be fetched again.
        start(campaign("capped", 10), fcSettings = """{"s_l": {"max": 1, "unit": "session", "period": 1}}""")
        showInApp()
        closeInApp()
        showInApp()
        assertEquals(listOf("capped"), payloadsFetched())
        assertFalse(shownTexts().contains("capped"))
        CoreHost.startNewSession(context, appId)
        drain()
        showInApp()
        assertEquals(listOf("capped", "capped"), payloadsFetched())
    }

    @Test
    fun theShownCampaignsCountIsSyncedToTheServerByTheWorkItSchedules() {
        start(campaign("capped", 10), fcSettings = """{"s_l": {"max": 1, "unit": "session", "period": 1}}""")
        showInApp()
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(appId + USER_ACTIVITY_FC_SYNC_WORK_TAG_SUFFIX).get().single() }
        // The fc-sync work is unique per app id and waits enqueued; nothing has reached the server
        // yet.
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        assertTrue(server.received("fc-sync").isEmpty())
        // The work's 5 s delay passes on the main looper's clock; the work itself runs on WorkManager's threads.
        for (i in 0 until 100) if (work().state.isFinished) break else {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work().state)
        // The payload holds one frequency entry, whose LH object counts the single show under s_l.
        val sent = server.received("fc-sync").single()["frequency_data"]!!.jsonObject.values.single().jsonObject
        assertEquals(1, sent["LH"]!!.jsonObject["s_l"]!!.jsonPrimitive.int)
    }

    @Test
    fun aDelayedCampaignShowsAfterItsDelay() {
        start(campaign("later", 10, delay = 1))
        showInApp()
        assertFalse(shownTexts().contains("later"))
        // The campaign's delay is 1 s, so sleeping 1.5 s of real time lets the scheduled show fire
        // before drain.
        Thread.sleep(1500)
        drain()
        assertTrue(shownTexts().contains("later"))
    }

    @Test
    fun goingToBackgroundCancelsADelayedCampaign() {
        start(campaign("later", 10, delay = 1))
        showInApp()
        // Going to the background before the delay ends cancels the show and empties the scheduled
        // campaigns.
        CoreHost.onAppBackground(context)
        Thread.sleep(1500)
        drain()
        assertFalse(shownTexts().contains("later"))
        assertTrue(InAppInstanceProvider.getCacheForInstance(sdkInstance).scheduledCampaigns.isEmpty())
    }

    @Test
    fun aNewSessionShowsTheSessionStartCampaign() {
        // welcome has a lower priority (5) than general (10), yet it is the campaign shown on the
        // new session.
        start(campaign("general", 10), campaign("welcome", 5, trigger = """{"session_condition": {}}"""))
        CoreHost.startNewSession(context, appId)
        drain()
        assertTrue(shownTexts().contains("welcome"))
    }

    @Test
    fun aSecondTriggeringEventDrawsNoSecondCopyAndTheFirstClosesNormally() {
        start(campaign("thanks", 10, trigger = """{"primary_condition": {"included_filters": {"filters": [{"action_name": "purchase"}]}}}"""))
        repeat(2) {
            CoreHost.trackEvent(context, "purchase", appId = appId)
            drain()
        }
        // Two triggering events leave one copy in the window, and one close removes it and clears
        // the visibility flag.
        assertEquals(listOf("thanks"), shownTexts().filter { it == "thanks" })
        closeInApp()
        assertFalse(shownTexts().contains("thanks") || InAppModuleManager.isInAppVisible)
    }

    @Test
    fun aNudgeWhosePayloadCannotBeReadLeavesItsPositionFreeForTheNextCall() {
        // A nudge at TOP whose payload has no position, which the parser refuses.
        start(campaign("nudge", 10).replace("\"POP_UP\"", "\"NON_INTRUSIVE\"").replace("\"status\"", "\"position\": \"TOP\", \"status\""))
        repeat(2) {
            helper.showNudge(activity, InAppPosition.TOP, appId)
            drain()
        }
        // Both calls fetch the payload, so the first failed parse did not leave TOP marked as
        // taken.
        assertEquals(listOf("nudge", "nudge"), payloadsFetched())
    }

    @Test
    fun aPushToInAppWhosePayloadIsRefusedNoLongerHoldsBackShowInApp() {
        // The push-to-in-app campaign matches a NOTIFICATION_CLICKED event whose moe_campaign_id
        // is push-9.
        val fromPush = campaign("fromPush", 20, trigger = """{"primary_condition": {"included_filters": {"filters": [{"action_name": "NOTIFICATION_CLICKED",
            "attributes": {"filters": [{"name": "moe_campaign_id", "operator": "is", "value": "push-9"}]}}]}}}, "trigger_type": "PUSH_TO_INAPP"""")
        // The server's control group: the payload request gets 410.
        start(fromPush.replaceFirst("{", """{"control_group": true, """), campaign("general", 10))
        CoreHost.trackEvent(context, "NOTIFICATION_CLICKED", JSONObject().put("moe_campaign_id", "push-9"), appId)
        drain()
        showInApp()
        // The refused fromPush fetch comes first; showInApp then still fetches and shows general.
        assertEquals(listOf("fromPush", "general"), payloadsFetched())
        assertTrue(shownTexts().contains("general"))
    }

    @Test
    fun previewShowsACampaignWithoutCheckingItsRules() {
        start(campaign("elsewhere", 10, screens = "\"com.example.OtherActivity\""))
        showInApp()
        assertFalse(shownTexts().contains("elsewhere"))
        // previewInApp takes the cached campaign that showInApp passed over for its screen rule
        // and shows it anyway.
        previewInApp(context, sdkInstance, InAppInstanceProvider.getCacheForInstance(sdkInstance).generalCampaign.single())
        drain()
        assertTrue(shownTexts().contains("elsewhere"))
    }

    @Test
    fun theStartedActivityBecomesCurrentAndALateStopOfThePreviousOneKeepsIt() {
        start(campaign("any", 10))
        showInApp()
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        assertEquals(Activity::class.java.name, cache.lastScreenData?.screenName)
        // The next activity starts before the first one stops; the late stop must not undo the
        // switch.
        val next = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        CoreHost.onActivityStarted(next)
        CoreHost.onActivityStopped(activity)
        assertEquals(ListActivity::class.java.name, InAppModuleManager.currentActivityName)
        // lastScreenData is reset to the empty ScreenData(null, -1) rather than kept.
        assertEquals(ScreenData(null, -1), cache.lastScreenData)
        // The new activity replaces the field so that tearDown unregisters the current one.
        activity = next
    }

    @Test
    fun aDeInitialisedInstanceIsGoneUntilItsIdIsInitialisedAgainWithNewObservers() {
        start(campaign("any", 10))
        val controller = InAppInstanceProvider.getControllerForInstance(sdkInstance)
        var oldObserverCalls = 0
        // This observer belongs to the first instance and counts its callbacks.
        Notifier.addAppStateObserver(sdkInstance, object : AppStateObserver {
            override fun onStateChange(data: AppStateData) { oldObserverCalls++ }
        })
        // The instance of appId goes last: with it the module's global state goes too.
        (SdkInstanceManager.getAllInstances().keys - appId).forEach { CoreHost.deinitialise(it) }
        CoreHost.deinitialise(appId)
        // After the last de-initialisation no activity is held, and showInApp fetches nothing.
        assertNull(InAppModuleManager.activity)
        showInApp()
        assertTrue(payloadsFetched().isEmpty())

        sdkInstance = CoreHost.initialise(context, InitConfig(appId, server.baseUrl), false)
        // Initialising the same id again creates a new controller.
        assertNotSame(controller, InAppInstanceProvider.getControllerForInstance(sdkInstance))
        CoreHost.onActivityStarted(activity)
        CoreHost.onAppForeground(context)
        drain()
        // The new instance's foreground never reaches the observer added to the old one.
        assertEquals(0, oldObserverCalls)
        showInApp()
        assertTrue(shownTexts().contains("any"))
    }
}
