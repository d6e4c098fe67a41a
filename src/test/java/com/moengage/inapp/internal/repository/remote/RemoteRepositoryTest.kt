package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.DefaultParams
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.SelfHandledCampaignPayload
import com.moengage.inapp.internal.model.StatModel
import com.moengage.inapp.internal.model.network.CampaignError
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaRequest
import com.moengage.inapp.internal.model.network.MetaResponse
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import com.moengage.inapp.internal.model.network.TestInAppEventsPayload
import com.moengage.inapp.internal.model.network.TestInAppEventsRequest
import com.moengage.inapp.internal.model.network.TestInAppMetaData
import com.moengage.inapp.internal.repository.PayloadMapper
import com.moengage.stubs.server.CampaignServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Each endpoint the jobs rest on, through RemoteRepositoryImpl, ApiManager and the core's HTTP client
 * to the campaign server stand-in serving two-campaigns.json, and back through the Parser.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteRepositoryTest {
    private val file = File(javaClass.getResource("/campaign-server/two-campaigns.json")!!.toURI())
    private val server = CampaignServer.start(file, out = null)
    private val sdkInstance = SdkInstance(InstanceMeta("app-1", true), InitConfig("app-1", server.baseUrl))
    private val remote = RemoteRepositoryImpl(sdkInstance, ApiManager(sdkInstance, emptyList()))
    private val base = BaseRequest("app-1", DefaultParams().putString("app_id", "app-1"))
    private val user = buildJsonObject { put("uid", "uid-1") }
    private val noUser = JsonObject(emptyMap())

    @After
    fun stop() = server.stop()

    private fun campaignRequest(id: String, user: JsonObject = this.user) =
        CampaignRequest(base, id, "MainActivity", setOf("home"), null, null, DeviceType.MOBILE, null, user)

    private fun metaRequest() = InAppMetaRequest(base, DeviceType.MOBILE, true, null, noUser, user)

    private fun data(result: Any) = (result as ResultSuccess).data

    @Test
    fun metaSyncGetsTheFileCampaigns() {
        val meta = data(remote.fetchCampaignMeta(metaRequest())) as MetaResponse
        assertEquals(listOf("c1", "c2"), meta.campaigns.map { it.campaignId })
        assertEquals(600L, meta.syncInterval)
        val received = server.received.single()
        assertEquals("/v1/inapp/meta", received.path)
        assertTrue(received.query!!.contains("device_type=MOBILE"))
        assertEquals("app-1", received.body["query_params"]!!.jsonObject["app_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun payloadByIdAndTheSegmentRefusal() {
        val payload = data(remote.fetchCampaignPayload(campaignRequest("c1"))) as NativeCampaignPayload
        assertEquals("c1", payload.campaignId)
        val error = (remote.fetchCampaignPayload(campaignRequest("c2", noUser)) as ResultFailure).data as CampaignError
        assertEquals(412, error.code)
        assertTrue(error.message.contains("E002"))
    }

    @Test
    fun testCampaignIsServedOutsideItsSegment() {
        val payload = data(remote.fetchTestCampaign(campaignRequest("c2", noUser)))
        assertEquals("c2", (payload as SelfHandledCampaignPayload).campaignId)
    }

    @Test
    fun batchOfSelfHandledCampaigns() {
        val mapper = PayloadMapper()
        val campaigns = JSONObject(file.readText()).getJSONArray("campaigns").let { all ->
            (0 until all.length()).map {
                mapper.campaignEntityToCampaign(mapper.campaignEntityFromJson(all.getJSONObject(it).getJSONObject("meta")))
            }
        }
        val request = CampaignsRequest(base, campaigns, "MainActivity", emptySet(), DeviceType.MOBILE, noUser)
        val batch = data(remote.fetchCampaignsPayload(request)) as CampaignsPayload
        assertEquals(listOf("c1"), batch.campaigns.map { it.campaignId })
        assertEquals(listOf("c2"), batch.errorCampaigns.map { it.campaignId })
    }

    @Test
    fun statsUploadReachesTheServer() {
        val stats = JSONObject().put("c1_F_T_IA", JSONObject().put("IMP", 1))
        val request = StatsUploadRequest(base, StatModel(timestamp = 1, requestId = "r1", statsJson = stats), JsonObjectBuilder())
        assertTrue(remote.uploadStats(request) is ResultSuccess)
        assertEquals(stats.toString(), server.received("stats").single()["stats"].toString())
    }

    @Test
    fun testInAppEventsReachTheServer() {
        val events = Json.parseToJsonElement("""[{"name":"TEST_INAPP_SHOWN"}]""") as JsonArray
        val payload = TestInAppEventsPayload("c1", noUser, events, null, noUser, TestInAppMetaData("FOREGROUND", "now"))
        assertTrue(remote.syncTestInAppEvents(TestInAppEventsRequest(base, payload, "req-1")) is ResultSuccess)
        assertEquals(events, server.received("test-events").single()["events"])
    }

    @Test
    fun syncedFrequencyDataComesBackWithTheUsersNextPayload() {
        val frequency = buildJsonObject { put("a_c", 2) }
        val payload = FrequencyCappingUserActivityPayload(noUser, UserIdentifiers("uid-1"), frequency)
        assertTrue(remote.syncFrequencyCappingUserActivity(FrequencyCappingUserActivityRequest(base, payload, DeviceType.MOBILE)) is ResultSuccess)
        val campaign = data(remote.fetchCampaignPayload(campaignRequest("c1"))) as CampaignPayload
        assertEquals(frequency.toString(), campaign.payload.getJSONObject("frequency_data").toString())
    }

    @Test
    fun aServerThatIsNotRunningGivesFailures() {
        server.stop()
        assertTrue(remote.fetchCampaignMeta(metaRequest()) is ResultFailure)
        assertEquals(-1, ((remote.fetchCampaignPayload(campaignRequest("c1")) as ResultFailure).data as CampaignError).code)
    }
}
