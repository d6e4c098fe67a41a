/*
 * Checks how Parser turns server responses into campaign models, using three campaigns from a JSON
 * resource on the test classpath. Each test builds a single-campaign response from the file, wraps
 * it in a ResponseSuccess and casts the Result and its data to the type expected, so a wrong
 * outcome fails as a ClassCastException. The cases are a native pop-up, an HTML campaign with
 * assets, a malformed nudge that must fail, and a batch mixing server errors with an unparsable
 * entry.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.inapp.R
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.actions.DismissAction
import com.moengage.inapp.internal.model.actions.TrackAction
import com.moengage.inapp.internal.model.enums.ClosePosition
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.model.network.CampaignError
import com.moengage.inapp.internal.model.style.ButtonStyle
import com.moengage.inapp.internal.model.style.CloseStyle
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.ImageStyle
import com.moengage.inapp.internal.model.style.TextStyle
import com.moengage.inapp.model.actions.NavigationAction
import com.moengage.inapp.model.enums.NavigationType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayloadParserTest {
    /**
     * JUnit makes a new test-class object per test method, so this parser and the campaigns array
     * are rebuilt for every test.
     */
    private val parser = Parser(SdkInstance(InstanceMeta("app", true), InitConfig("app", "http://127.0.0.1")))

    /**
     * The `!!` fails the test at construction when the resource is missing. Index 0 is the native
     * pop-up, index 1 the HTML campaign (id c2) and index 2 the campaign with id c3.
     */
    private val campaigns = JSONObject(javaClass.getResource("/campaign-server/three-campaigns.json")!!.readText())
        .getJSONArray("campaigns")

    /** The payload the server sends for campaign [index]: the file's payload with the campaign's id. */
    private fun payload(index: Int): JSONObject = campaigns.getJSONObject(index).let {
        // The toString round trip copies the payload, so the put here and the edits the tests make
        // later never change the shared campaigns array.
        JSONObject(it.getJSONObject("payload").toString()).put("campaign_id", it.getJSONObject("meta").getString("campaign_id"))
    }

    /**
     * Only for responses expected to parse; a ResultFailure throws on the cast.
     */
    private fun parse(json: JSONObject) = (parser.campaignFromResponse(ResponseSuccess(json.toString())) as ResultSuccess).data

    @Test
    fun nativePopUpParsesIntoContainersWidgetsStylesAndActions() {
        val campaign = parse(payload(0)) as NativeCampaignPayload
        assertEquals(30L, campaign.dismissInterval)
        assertEquals("c1_F_T_IA", campaign.campaignContext.formattedCampaignId)
        // The entry animation comes out as an Android resource id, so it is compared with
        // R.anim.slide_up.
        assertEquals(R.anim.slide_up, (campaign.primaryContainer.style as ContainerStyle).animation!!.entry)
        val popUp = campaign.primaryContainer.widgets[0].inAppWidget as InAppContainer
        val popUpStyle = popUp.style as ContainerStyle
        // A delta of 0.0 demands an exact match of the parsed double.
        assertEquals(10.0, popUpStyle.margin.left, 0.0)
        assertEquals(8.0, popUpStyle.border!!.radius, 0.0)
        // Destructuring needs at least three widgets and relies on their order: text, image,
        // button.
        val (text, image, button) = popUp.widgets.map { it.inAppWidget as InAppWidget }
        val textStyle = text.component.style as TextStyle
        assertEquals("Hello there", text.component.content)
        assertEquals(18f, textStyle.font.size)
        assertEquals(2, textStyle.maxLines)
        assertEquals(400.0, (image.component.style as ImageStyle).realWidth, 0.0)
        assertEquals(40.0, (button.component.style as ButtonStyle).minHeight, 0.0)
        // Actions keep the payload's order: track, then navigation, then dismiss.
        val (track, navigate, dismiss) = button.actions!!
        assertEquals(mapOf("source" to "inapp"), (track as TrackAction).attributes)
        navigate as NavigationAction
        assertEquals(NavigationType.DEEP_LINKING, navigate.navigationType)
        // URL and key-value pairs are compared together as one Pair.
        assertEquals("app://shop" to mapOf("tab" to "offers"), navigate.navigationUrl to navigate.keyValuePairs)
        assertTrue(dismiss is DismissAction)
        // The close button is the primary container's second widget, beside the pop-up rather than
        // inside it.
        val close = campaign.primaryContainer.widgets[1].inAppWidget as InAppWidget
        assertEquals(ViewType.CLOSE_BUTTON, close.viewType)
        assertEquals(ClosePosition.LEFT, (close.component.style as CloseStyle).position)
    }

    @Test
    fun htmlPayloadKeepsItsAssets() {
        val html = parse(payload(1)) as HtmlCampaignPayload
        assertEquals("https://example.test/logo.png", html.htmlAssets!!.assets["logo.png"])
    }

    @Test
    fun aMalformedPayloadIsRefusedAsAParsingError() {
        // A nudge must say where it shows; without a position it cannot be parsed.
        val nudge = payload(0).put("template_type", "NON_INTRUSIVE")
        // The failure's data is a CampaignError rather than an exception.
        val parsing = (parser.campaignFromResponse(ResponseSuccess(nudge.toString())) as ResultFailure).data as CampaignError
        assertTrue(parsing.hasParsingException)
    }

    @Test
    fun batchKeepsServerErrorsAndMarksUnparsedPayloads() {
        // Two entries: payload(2) intact and payload(1) without its "payload" object, which
        // therefore cannot be parsed.
        val batch = JSONObject()
            .put("limit", 1)
            .put("data", org.json.JSONArray().put(payload(2)).put(payload(1).apply { remove("payload") }))
            .put("errors", org.json.JSONArray().put(JSONObject("{\"campaign_id\":\"c9\",\"status\":412,\"code\":\"E002\"}")))
            .put("frequency_data", JSONObject())
        val result = (parser.campaignsFromResponse(ResponseSuccess(batch.toString())) as ResultSuccess).data as CampaignsPayload
        // Only the intact entry yields a campaign.
        assertEquals(listOf("c3"), result.campaigns.map { it.campaignId })
        // Server-reported errors come first, then the unparsed entry, which gets status 2001.
        assertEquals(listOf("c9" to 412, "c2" to 2001), result.errorCampaigns.map { it.campaignId to it.status })
        // Only checks that the key is present, not the content.
        assertTrue(result.frequencyData!!.containsKey("frequency_data"))
    }
}
