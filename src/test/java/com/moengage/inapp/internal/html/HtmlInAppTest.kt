/*
 * Parses an HTML pop-up campaign whose page calls the moengageInternal bridge, builds it through a
 * core instance's view handler, and checks the WebView load, the nudge layout and what bridge
 * calls reach. setUp starts an activity through the CoreHost lifecycle, parses the payload and
 * clears CoreHost.trackedEvents, so each test counts only its own events. build runs buildInApp on
 * a separate thread and joins it before idling the main looper, and show adds the result to the
 * activity. bridgeOf reads the JavaScript interface registered under moengageInternal on the
 * container's first child.
 */
package com.moengage.inapp.internal.html

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.getViewCreationMeta
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.repository.remote.Parser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HtmlInAppTest {
    private val appId = "html-app"
    /**
     * Initialised when the test object is made, so each test gets its own instance under the same
     * app id.
     */
    private val sdkInstance =
        CoreHost.initialise(RuntimeEnvironment.getApplication(), InitConfig(appId, "http://127.0.0.1:9"), false)
    /**
     * The button tracks purchase with amount 5 and then dismisses; the &quot; entities become
     * quotes in the onclick attribute.
     */
    private val html = "<html><body><button onclick=\"moengageInternal.trackEvent('purchase', " +
        "'{&quot;amount&quot;:5}', null, null, false); moengageInternal.dismissInApp()\">Buy</button></body></html>"
    private lateinit var activity: Activity
    private lateinit var payload: HtmlCampaignPayload

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CoreHost.onActivityCreated(activity)
        CoreHost.onActivityStarted(activity)
        CoreHost.onActivityResumed(activity)
        // The parser gets the same fields a server response has: HTML type, POP_UP template, cid
        // in the campaign context and portrait only.
        val json = JSONObject().put("campaign_id", "h1").put("campaign_name", "Html").put("template_type", "POP_UP")
            .put("inapp_type", "HTML").put("campaign_context", JSONObject().put("cid", "h1"))
            .put("orientations", JSONArray().put("PORTRAIT")).put("payload", html)
        payload = (Parser(sdkInstance).campaignFromResponse(ResponseSuccess(json.toString())) as ResultSuccess).data
            as HtmlCampaignPayload
        CoreHost.trackedEvents.clear()
    }

    private val viewHandler get() = InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler

    /** Builds the in-app off the main thread, as the library does. */
    private fun build(payload: HtmlCampaignPayload): ViewGroup {
        var view: View? = null
        // join makes the caller wait until the build has finished and view is set.
        Thread { view = viewHandler.buildInApp(payload, getViewCreationMeta(activity)) }.apply { start() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        return view as ViewGroup
    }

    private fun show(): ViewGroup {
        val view = build(payload)
        viewHandler.addInAppToViewHierarchy(activity, view!!, payload)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /**
     * The container's first child has to be the InAppWebView, or the cast throws.
     */
    private fun bridgeOf(container: ViewGroup) =
        shadowOf(container.getChildAt(0) as InAppWebView).getJavascriptInterface("moengageInternal") as HtmlJavaScriptInterface

    @Test
    fun htmlCampaignLoadsIntoTheWebViewWithTheBridgeAndTheAppsCustomizer() {
        var customized: InAppWebView? = null
        // The customizer is set before show, so it sees the WebView the handler creates; the test
        // removes it again at the end.
        MoEInAppHelper.getInstance().setInAppWebViewCustomizer(appId) { customized = it }
        val container = show()
        val webView = container.getChildAt(0) as InAppWebView
        assertSame(webView, customized)
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(html, load.data)
        // The base URL is a file URL ending in the campaign id's folder, h1/.
        assertTrue(load.baseUrl, load.baseUrl.startsWith("file://") && load.baseUrl.endsWith("h1/"))
        assertSame(activity.window.decorView.rootView, container.parent)
        MoEInAppHelper.getInstance().setInAppWebViewCustomizer(appId, null)
    }

    @Test
    fun anHtmlNudgeIsSizedAndPlacedByItsStyleAndPosition() {
        // Starts from the parsed payload's JSON and turns it into a bottom nudge with id 3, style
        // width 50 and height 20.
        val json = JSONObject(payload.payload.toString()).put("template_type", "NON_INTRUSIVE").put("position", "BOTTOM")
            .put("id", 3).put("style", JSONObject().put("width", 50).put("height", 20))
        val nudge = (Parser(sdkInstance).campaignFromResponse(ResponseSuccess(json.toString())) as ResultSuccess).data
            as HtmlCampaignPayload
        val container = build(nudge)
        val params = container.layoutParams as FrameLayout.LayoutParams
        val screen = getViewCreationMeta(activity).deviceDimensions
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        // Width 50 is read as half the screen width; for example, a 1080-pixel screen gives 540.
        assertEquals(screen.width / 2 to 20003, params.width to container.id)
        assertEquals(html, shadowOf(container.getChildAt(0) as InAppWebView).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun aBridgeCallFromThePageTracksAnEventAndDismissesTheInApp() {
        val container = show()
        val bridge = bridgeOf(container)
        // Called with the same arguments the page's onclick passes.
        bridge.trackEvent("purchase", "{\"amount\":5}", null, null, false)
        bridge.dismissInApp()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, CoreHost.trackedEvents.single { it.name == "purchase" }.attributes.getInt("amount"))
        assertNull(container.parent)

        // Built on the main thread, the WebView is set up before the engine has its view assigned.
        val early = viewHandler.buildInApp(payload, getViewCreationMeta(activity)) as ViewGroup
        viewHandler.addInAppToViewHierarchy(activity, early, payload)
        shadowOf(Looper.getMainLooper()).idle()
        bridgeOf(early).dismissInApp()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(early.parent)
    }

    @Test
    fun invalidBridgeCallsAreRefusedByTheParsersChecks() {
        // A bridge made directly, with null as its third argument, to reach the parser's checks
        // without a shown in-app.
        val bridge = HtmlJavaScriptInterface(activity, payload, null, sdkInstance)
        // An event named undefined, truncated attribute JSON and a location without coordinates
        // are all refused, so no event and no home attribute are recorded.
        bridge.trackEvent("undefined", null, null, null, false)
        bridge.trackEvent("purchase", "{\"amount\":", null, null, false)
        bridge.setUserLocation("{\"name\":\"home\"}")
        assertTrue(CoreHost.trackedEvents.none { it.name == "purchase" || it.name == "undefined" })
        assertNull(CoreHost.userAttributes[appId]?.get("home"))
    }
}
