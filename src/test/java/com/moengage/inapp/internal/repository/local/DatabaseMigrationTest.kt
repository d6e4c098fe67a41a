package com.moengage.inapp.internal.repository.local

import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.StatModel
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.repository.PayloadMapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J27: the campaigns (with their state) and the stats of the unencrypted storage reach the
 * encrypted one.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationTest {

    @Test
    fun campaignsAndStatsMoveToTheEncryptedStorage() {
        val context = RuntimeEnvironment.getApplication()
        val plain = SdkInstance(InstanceMeta("plain", true), InitConfig("app", "http://127.0.0.1"))
        val encrypted = SdkInstance(InstanceMeta("encrypted", false), InitConfig("app", "http://127.0.0.1"))
        val plainAccessor = CoreInternalHelper.getDataAccessor(context, plain)
        val encryptedAccessor = CoreInternalHelper.getDataAccessor(context, encrypted)
        val from = LocalRepositoryImpl(context, plainAccessor, plain)
        val metaJson = JSONObject(javaClass.getResource("/campaign-server/three-campaigns.json")!!.readText())
            .getJSONArray("campaigns").getJSONObject(0).getJSONObject("meta")
        val campaign = PayloadMapper().campaignEntityFromJson(metaJson)
        from.addOrUpdateInApp(listOf(campaign))
        from.updateCampaignState(CampaignState(2, 100, true), campaign.campaignId)
        from.writeStats(StatModel(timestamp = 5, requestId = "r1", statsJson = JSONObject("""{"cid":{"ATM":[]}}""")))

        DatabaseMigrationHandler(context, plain, encrypted, plainAccessor.dbAdapter, encryptedAccessor.dbAdapter).migrate()

        val to = LocalRepositoryImpl(context, encryptedAccessor, encrypted)
        val moved = to.getCampaignById(campaign.campaignId)!!
        assertEquals(CampaignState(2, 100, true), moved.state)
        assertEquals(campaign.metaPayload, moved.metaPayload)
        assertEquals("""{"cid":{"ATM":[]}}""", to.getStats(30).single().statsJson.toString())
    }
}
