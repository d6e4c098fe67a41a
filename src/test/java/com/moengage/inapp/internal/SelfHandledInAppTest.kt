/*
 * Drives the app-facing self-handled calls of `MoEInAppHelper` against a host whose server serves
 * only the given campaigns. `start()` builds the host and syncs campaign meta on the task thread,
 * so it must run before any fetch. `one()` and `all()` turn the success and failure callbacks into
 * a `Result` and block on `host.await`, which runs the main looper until a result arrives. The
 * report test then checks the stored campaign state and, after a data sync, the stats requests the
 * server received.
 */
package com.moengage.inapp.internal

import com.moengage.core.listeners.FailureCallback
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.SelfHandledTestHost.Companion.campaign
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.inapp.model.SelfHandledCampaignsData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J3, J4, J5: self-handled campaigns fetched one or all at a time, and what the app reports back.
 */
@RunWith(RobolectricTestRunner::class)
class SelfHandledInAppTest {
    private lateinit var host: SelfHandledTestHost
    private val helper = MoEInAppHelper.getInstance()

    @After
    fun stop() = host.stop()

    /**
     * Each argument is one campaign's JSON object, joined into the host's campaigns array.
     */
    private fun start(vararg campaigns: String) {
        host = SelfHandledTestHost(campaigns.joinToString(","))
        host.syncMeta()
    }

    /**
     * The callback result is wrapped in `Result`, so a success carrying null data is still
     * non-null. `await` therefore returns it instead of waiting until it times out.
     */
    private fun one(): Result<SelfHandledCampaignData?> {
        var result: Result<SelfHandledCampaignData?>? = null
        helper.getSelfHandledInApp(host.context, host.sdkInstance.instanceMeta.instanceId,
            SuccessCallback { result = Result.success(it) }, FailureCallback { result = Result.failure(it) })
        return host.await { result }
    }

    private fun all(): SelfHandledCampaignsData? {
        var result: Result<SelfHandledCampaignsData?>? = null
        helper.getSelfHandledInApps(host.context, host.sdkInstance.instanceMeta.instanceId,
            SuccessCallback { result = Result.success(it) }, FailureCallback { result = Result.failure(it) })
        // A failure callback is rethrown here by `getOrThrow`.
        return host.await { result }.getOrThrow()
    }

    @Test
    fun oneCallDeliversTheEligibleCampaignWithTheHighestPriority() {
        // "s1" has priority 20 and "s2" the default 10, so "s1" is expected.
        start(campaign("s1", priority = 20), campaign("s2"))
        val data = one().getOrThrow()!!
        assertEquals("s1", data.campaignData.campaignId)
        assertEquals("{\"offer\":\"s1\"}", data.campaign.payload)
    }

    @Test
    fun theOtherCallDeliversAllEligibleCampaignsFromOneBatch() {
        start(campaign("s1", priority = 20), campaign("s2"))
        assertEquals(listOf("s1", "s2"), all()!!.campaigns.map { it.campaignData.campaignId })
        // Both campaigns come from a single campaigns request to the server.
        assertEquals(1, host.server.received("campaigns").size)
    }

    @Test
    fun noEligibleCampaignGivesNullAndAnEmptyList() {
        // The only campaign is POP_UP, so no self-handled campaign is eligible.
        start(campaign("p1", templateType = "POP_UP"))
        assertEquals(null, one().getOrThrow())
        assertTrue(all()!!.campaigns.isEmpty())
    }

    @Test
    fun shownClickedAndDismissedUpdateTheCampaignAndReachTheServerWithTheStats() {
        start(campaign("s1"))
        val data = one().getOrThrow()!!
        helper.selfHandledShown(host.context, data, host.sdkInstance.instanceMeta.instanceId)
        helper.selfHandledClicked(host.context, data, 7, host.sdkInstance.instanceMeta.instanceId)
        // Clicked twice, once with the value 7 and once without it; the state only records that a
        // click happened.
        helper.selfHandledClicked(host.context, data, host.sdkInstance.instanceMeta.instanceId)
        helper.selfHandledDismissed(host.context, data, host.sdkInstance.instanceMeta.instanceId)
        // An empty block just waits for the shown, clicked and dismissed jobs queued before it.
        host.onTaskThread()
        val state = host.repository.getCampaignById("s1")!!.state
        assertEquals(1L, state.showCount)
        assertTrue(state.isClicked)
        // The sync runs on the task thread after those updates, so the stats it sends include all
        // three events.
        host.onTaskThread { host.controller.syncData(host.context, host.sdkInstance) }
        val stats = host.server.received("stats").joinToString()
        listOf(EVENT_IN_APP_SHOWN, EVENT_IN_APP_CLICKED, EVENT_IN_APP_DISMISSED).forEach {
            assertTrue("$it in $stats", stats.contains(it))
        }
    }
}
