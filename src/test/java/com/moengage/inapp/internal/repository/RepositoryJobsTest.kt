/*
 * Checks the in-app jobs that store and sync data when the host reports app open, background,
 * logout, identity change, data clear and storage encryption. Each test builds a
 * SelfHandledTestHost from comma-joined campaign strings, usually syncs the meta and asks for a
 * self-handled campaign so that a delivery stat exists. It then fires a CoreHost event, runs the
 * host's task thread and checks the repository, the raw database and the requests the host's
 * server received.
 */
package com.moengage.inapp.internal.repository

import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.initialisation.CoreHost
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.listeners.SuccessCallback
import com.moengage.inapp.MoEInAppHelper
import com.moengage.inapp.internal.DEFAULT_API_SYNC_INTERVAL
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.SelfHandledTestHost
import com.moengage.inapp.internal.SelfHandledTestHost.Companion.campaign
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * J16, J17, J21, J22, J23, J24, J27: the jobs that store and sync, from the host's events to the
 * database, the preferences and the campaign server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryJobsTest {
    private lateinit var host: SelfHandledTestHost

    @After
    fun stop() = host.stop()

    private fun start(vararg campaigns: String) {
        host = SelfHandledTestHost(campaigns.joinToString(","))
    }

    /**
     * An extension property, so tests read the instance id from whichever host they hold.
     */
    private val SelfHandledTestHost.appId get() = sdkInstance.instanceMeta.instanceId

    /**
     * Sorted, so comparisons do not depend on storage order.
     */
    private fun stored() = host.repository.getAllCampaigns().map { it.campaignId }.sorted()

    /**
     * Evaluating a self-handled campaign logs its delivery stat ("ATM", attempted); gives the campaign id
     * the app was answered with ("" for none).
     */
    private fun attemptSelfHandled(): String {
        var answered: String? = null
        MoEInAppHelper.getInstance().getSelfHandledInApp(
            host.context, host.appId, SuccessCallback { answered = it?.campaignData?.campaignId ?: "" }
        )
        return host.await { answered }
    }

    /**
     * Cleared means no campaigns, no stats, a last sync time of 0 and the API sync interval back
     * at its default.
     */
    private fun assertCleared() {
        assertTrue(stored().isEmpty())
        assertTrue(host.repository.getStats(30).isEmpty())
        assertEquals(0L, host.repository.getLastSyncTime())
        assertEquals(DEFAULT_API_SYNC_INTERVAL, host.repository.getApiSyncInterval())
    }

    @Test
    fun appOpenPurgesHtmlAssetsAndSyncsTheMetaIntoTheDatabase() {
        // Every "NATIVE" in the campaign JSON becomes "HTML".
        val html = campaign("h1").replace("NATIVE", "HTML")
        start(html, campaign("s1"))
        val htmlMeta = JSONObject(html).getJSONObject("meta")
        // Stores the HTML campaign before the app open, so the purge has a campaign with an asset
        // folder.
        host.repository.addOrUpdateInApp(listOf(PayloadMapper().campaignEntityFromJson(htmlMeta)))
        val assets = File(InAppFileManager(host.context, host.sdkInstance).getHtmlAssetsPath("h1"), "style.css")
        assets.parentFile!!.mkdirs()
        assets.writeText("body {}")
        // The host's start ran an app open of its own: the last purge is made older than 15 minutes.
        host.onTaskThread { host.repository.storeHtmlAssetsDeleteTime(0) }

        CoreHost.onAppForeground(host.context)
        host.onTaskThread()

        // Waits until both campaigns are stored in id order.
        host.await { stored().takeIf { it == listOf("h1", "s1") } }
        assertTrue(host.repository.getLastHtmlAssetsDeleteTime() > 0)
        assertFalse(assets.exists())
    }

    @Test
    fun aServerThatIsNotRunningFailsTheSyncAndTheAppGetsNoCampaign() {
        start(campaign("s1"))
        // With the server stopped the meta sync fails, so the self-handled request answers with no
        // campaign.
        host.server.stop()
        host.syncMeta()
        assertFalse(host.controller.isMetaSyncSuccessful())
        assertEquals("", attemptSelfHandled())
    }

    @Test
    fun deliveryStatsAreUploadedOnGoingToBackground() {
        start(campaign("s1"))
        host.syncMeta()
        attemptSelfHandled()

        CoreHost.onAppBackground(host.context)

        val stats = host.await { host.server.received("stats").firstOrNull() }.toString()
        // The uploaded stats are keyed by the campaign's context, s1_ctx, and hold the attempted
        // stat.
        assertTrue(stats, stats.contains("\"s1_ctx\":{\"ATM\""))
        host.onTaskThread()
        // After the upload, the stored stats are empty.
        assertTrue(host.repository.getStats(30).isEmpty())
    }

    @Test
    fun forcedLogoutEmptiesTheInAppTablesAndPreferences() {
        start(campaign("s1"))
        host.syncMeta()
        attemptSelfHandled()
        assertEquals(listOf("s1"), stored())

        CoreHost.logout(host.context, isForced = true, appId = host.appId)
        host.onTaskThread()

        assertCleared()
        // The stats were still uploaded before the tables were emptied.
        assertTrue(host.server.received("stats").toString().contains("s1_ctx"))
    }

    @Test
    fun anIdentityChangeSyncsTheMetaAgainForTheNewUser() {
        start(campaign("s1"))
        host.syncMeta()
        // Cleared so that the next meta request can only come from the identity change.
        host.server.received.clear()

        CoreHost.setUniqueId(host.context, "uid-7", host.appId)

        val request = host.await { host.server.received("meta").firstOrNull() }
        assertTrue(request.toString(), request["identifiers"].toString().contains("uid-7"))
    }

    @Test
    fun dataClearUploadsTheStatsThenEmptiesTheInAppTablesAndPreferences() {
        start(campaign("s1"))
        host.syncMeta()
        attemptSelfHandled()

        CoreHost.clearData(host.context, DataClearRequestTriggerPoint.DELETE_USER, host.appId)
        host.onTaskThread()

        assertCleared()
        assertTrue(host.server.received("stats").toString().contains("s1_ctx"))
    }

    @Test
    fun encryptingTheStorageMovesTheCampaignsAndStatsIntoTheEncryptedDatabase() {
        start(campaign("s1"))
        host.syncMeta()
        attemptSelfHandled()
        // Writes the logged stats to storage, so the encryption has stats to move.
        host.onTaskThread { InAppInstanceProvider.getDeliveryLoggerForInstance(host.sdkInstance).writeStatsToStorage(host.context) }

        CoreHost.encryptStorage(host.appId)
        host.onTaskThread()

        val dbAdapter = CoreInternalHelper.getDataAccessor(host.context, host.sdkInstance).dbAdapter
        // Reads the raw column, not the repository's decrypted view.
        val storedMeta = dbAdapter.query("INAPP_V3", QueryParams(arrayOf("campaign_meta"), null))!!.use { it.moveToFirst(); it.getString(0) }
        // Plain meta is JSON: its quoted keys cannot stand in the Base64 of the cipher text.
        assertFalse(storedMeta, storedMeta.contains("\"campaign_id\""))
        assertEquals(listOf("s1"), stored())
        assertTrue(host.repository.getStats(30).single().statsJson.has("s1_ctx"))
        // After encryption the campaign can still be read and delivered.
        assertEquals("s1", attemptSelfHandled())
    }
}
