package com.moengage.stubs.server

import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.rest.RestClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class CampaignServerTest {
    private val server = CampaignServer.start(File(javaClass.getResource("/campaign-server/two-campaigns.json")!!.toURI()), out = null)
    private val client = RestClient(server.baseUrl + CampaignServer.PREFIX)

    @After
    fun stop() = server.stop()

    private fun post(path: String, body: String): JsonObject =
        Json.parseToJsonElement((client.post(path, Json.parseToJsonElement(body).jsonObject) as ResponseSuccess).data).jsonObject

    private fun ids(array: Any?) = (array as List<*>).map { (it as JsonObject)["campaign_id"]!!.jsonPrimitive.content }

    @Test
    fun metaListsLiveCampaignsAndTheRequestedTestCampaign() {
        assertEquals(listOf("c1", "c2"), ids(post("meta", "{}")["campaigns"]))
        val meta = post("meta", """{"test_data":{"test_cid":"t1"}}""")
        assertEquals(listOf("c1", "c2", "t1"), ids(meta["campaigns"]))
        assertEquals("600", meta["sync_interval"].toString())
    }

    @Test
    fun payloadFollowsTheSegmentAndEchoesTheContext() {
        val payload = post("campaign/c1", """{"campaign_context":{"cid":"c1_x"}}""")
        assertEquals("Welcome", payload["campaign_name"]!!.jsonPrimitive.content)
        assertEquals("c1_x", payload["campaign_context"]!!.jsonObject["cid"]!!.jsonPrimitive.content)
        val refused = client.post("campaign/c2", JsonObject(emptyMap())) as ResponseFailure
        assertEquals(412, refused.errorCode)
        assertEquals("\"E002\"", Json.parseToJsonElement(refused.errorMessage).jsonObject["code"].toString())
        assertEquals(404, (client.post("campaign/none", JsonObject(emptyMap())) as ResponseFailure).errorCode)
    }

    @Test
    fun batchServesKnownCampaignsAndListsTheRest() {
        val reply = post("campaigns", """{"identifiers":{"uid":"uid-1"},"campaigns":[{"campaign_id":"c2"},{"campaign_id":"zz"}]}""")
        assertEquals(listOf("c2"), ids(reply["data"]))
        assertEquals(listOf("zz"), ids(reply["errors"]))
    }

    @Test
    fun recordsStatsAndReturnsSyncedFrequencyData() {
        post("stats", """{"stats":{"c1":{"IMP":1}}}""")
        post("fc-sync", """{"identifiers":{"uid":"uid-1"},"frequency_data":{"a_c":2}}""")
        assertEquals("{\"c1\":{\"IMP\":1}}", server.received("stats").single()["stats"].toString())
        val payload = post("test/c2", """{"identifiers":{"uid":"uid-1"}}""")
        assertEquals("{\"a_c\":2}", payload["frequency_data"].toString())
    }

    @Test
    fun serverThatIsNotRunningGivesAFailure() {
        server.stop()
        assertEquals(-1, (client.post("meta", JsonObject(emptyMap())) as ResponseFailure).errorCode)
    }
}
