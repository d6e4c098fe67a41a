/*
 * Runs campaigns through a SelfHandledTestHost and checks how event triggers, push clicks, test
 * sessions and refused payloads reach the app. Each test calls start, which builds the host from a
 * comma-joined list of campaign JSON strings, sets a self-handled listener that records every
 * delivered campaign id, and syncs the meta. Events go in through CoreHost.trackEvent and push
 * clicks through CoreHost.onPushClicked. The results are then read from the delivered list, the
 * host's cache and repository, and the requests the host's server received.
 */
package com.moengage.inapp.internal

import android.os.Bundle
import android.os.Looper
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.listeners.FailureCallback
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.SelfHandledTestHost.Companion.campaign
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/**
 * J18/J9 event-triggered campaigns, J31 push-to-in-app arming, J19 push to in-app, J20 test
 * in-app sessions, J32 payload refusals.
 */
@RunWith(RobolectricTestRunner::class)
class TriggeredPushAndTestInAppTest {
    /**
     * Set only by start, and read by stop after every test, so each test has to call start before
     * anything else.
     */
    private lateinit var host: SelfHandledTestHost
    /**
     * Synchronized because the listener's adds and the test's reads may come from different
     * threads; a null entry is a delivery that carried no campaign data.
     */
    private val delivered = Collections.synchronizedList(mutableListOf<String?>())
    /**
     * A getter, so it always reads the instance id of the current host.
     */
    private val appId get() = host.sdkInstance.instanceMeta.instanceId

    @After
    fun stop() = host.stop()

    private fun start(vararg campaigns: String) {
        host = SelfHandledTestHost(campaigns.joinToString(","))
        // The listener is set before the meta sync, so every campaign delivered from then on is
        // recorded.
        MoEInAppHelper.getInstance().setSelfHandledListener(appId) { delivered.add(it?.campaignData?.campaignId) }
        host.syncMeta()
    }

    /**
     * Returns a fragment that starts with a comma, to be appended inside the meta object given to
     * campaign; it adds a primary condition with one included event filter for event and one
     * attribute filter, rule.
     */
    private fun trigger(event: String, rule: String) =
        """, "trigger": {"primary_condition": {"included_filters": {"filters": [{"action_name": "$event",
            "attributes": {"filters": [$rule]}}]}}}"""

    private fun track(event: String, attributes: JSONObject) {
        CoreHost.trackEvent(host.context, event, attributes, appId)
        // Two passes of the task thread let a job queued by the first pass run too, and only then
        // is the main looper idled for the delivery.
        host.onTaskThread()
        host.onTaskThread()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eventWithMatchingAttributesShowsTheTriggeredCampaignAndOtherAttributesDoNot() {
        start(campaign("t1", meta = trigger("purchase", """{"name": "amount", "operator": "greater_than", "value": 100}""")))
        // 50 is not greater than 100, so the trigger must not fire; 150 then is, and t1 is
        // delivered.
        track("purchase", JSONObject().put("amount", 50))
        assertTrue(delivered.isEmpty())
        track("purchase", JSONObject().put("amount", 150))
        assertEquals("t1", host.await { delivered.firstOrNull() })
    }

    @Test
    fun pushToInAppCampaignIsArmedWithItsSourcePush() {
        // Both the trigger_type part and the trigger fragment start with a comma, so they can be
        // joined straight into the meta.
        start(campaign("p2", meta = """, "trigger_type": "PUSH_TO_INAPP"""" +
            trigger("NOTIFICATION_CLICKED", """{"name": "moe_campaign_id", "operator": "is", "value": "push-9"}""")))
        track("NOTIFICATION_CLICKED", JSONObject().put("moe_campaign_id", "push-9"))
        val active = host.await { host.cache.activePushToInApp.get() }
        assertEquals("p2" to "push-9", active.campaignId to active.sourcePushCampaignId)
    }

    @Test
    fun pushClickWithAnInAppCampaignShowsThatCampaign() {
        start(campaign("s1"), campaign("s2"))
        // The bundle's cid names s2, so the click has to pick the campaign by id rather than the
        // first one stored.
        CoreHost.onPushClicked(host.context, Bundle().apply { putString("cid", "s2") }, appId)
        assertEquals("s2", host.await { delivered.firstOrNull() })
    }

    @Test
    fun testCampaignPushStartsASessionWhoseEventsReachTheServer() {
        start(campaign("q1", meta = """, "is_test_campaign": true"""))
        CoreHost.onPushClicked(host.context, Bundle().apply {
            putString("cid", "q1")
            putString("isTest", "true")
            // These attributes and the version are kept in the test session's meta, and the
            // attributes come back in the session-start event checked below.
            putString(TEST_IN_APP_KEY_CID_ATTRIBUTES, """{"source":"qa"}""")
            putString(TEST_IN_APP_KEY_VERSION, "2")
        }, appId)
        assertEquals("q1", host.await { delivered.firstOrNull() })
        assertEquals("q1", host.repository.getTestInAppMetaData()!!.campaignId)
        assertTrue(host.server.received("meta").any { it.toString().contains("\"test_cid\":\"q1\"") })
        // Run on the task thread so that the batched test events are sent before the server's
        // requests are read.
        host.onTaskThread { InAppInstanceProvider.getTestInAppHelperForInstance(host.sdkInstance).batchAndSyncData(host.context) }
        val events = host.server.received("test-events").joinToString()
        assertTrue(events, events.contains(EVENT_NAME_SESSION_STARTED) && events.contains("\"source\":\"qa\""))
    }

    @Test
    fun testSessionSurvivesARestartAndTerminatesAfterItsHour() {
        start(campaign("q1", meta = """, "is_test_campaign": true"""))
        // A session that starts now, with empty attributes and version "2".
        val meta = TestInAppMeta("q1", JsonObject(emptyMap()), currentMillis(), "2")
        host.repository.storeTestInAppMeta(testInAppMetaToJson(meta).toString())
        // A fresh session in storage is loaded into the cache unchanged.
        host.controller.handleTestInAppSession(host.context)
        assertEquals(meta, host.cache.testInAppMeta)

        // 3,700,000 ms is about 61.7 minutes, which is past the hour, so the next check ends the
        // session, clears it from storage and cache, and reports termination.
        host.repository.storeTestInAppMeta(testInAppMetaToJson(meta.copy(sessionStartTime = currentMillis() - 3_700_000)).toString())
        host.controller.handleTestInAppSession(host.context)
        host.onTaskThread()
        assertNull(host.repository.getTestInAppMetaData())
        assertNull(host.cache.testInAppMeta)
        assertTrue(host.server.received("test-events").joinToString().contains(EVENT_NAME_SESSION_TERMINATION))
    }

    @Test
    fun refusedPayloadFetchesGoThroughTheErrorHandling() {
        // g1 has priority 20 and a segment that names another user; c1 is a control-group
        // campaign.
        start(campaign("g1", priority = 20, extra = """, "segment": ["someone-else"]"""), campaign("c1", extra = """, "control_group": true"""))
        // The meta request count before the fetch, so the extra sync can be measured.
        val metaSyncs = host.server.received("meta").size
        var failure: Exception? = null
        MoEInAppHelper.getInstance().getSelfHandledInApp(host.context, appId, SuccessCallback { }, FailureCallback { failure = it })
        assertTrue(host.await { failure }.message!!.contains("g1"))
        // E002: the campaign was set inactive and the meta synced again for the segment.
        assertEquals(metaSyncs + 1, host.server.received("meta").size)

        // Set by either callback, so the await only needs some answer to arrive.
        var batch: Any? = null
        MoEInAppHelper.getInstance().getSelfHandledInApps(host.context, appId, SuccessCallback { batch = it }, FailureCallback { batch = it })
        host.await { batch }
        // E001 in the batch: the control-group campaign counts as shown.
        assertEquals(1L, host.repository.getCampaignById("c1")!!.state.showCount)
    }
}
