package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.DefaultParams
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.stubs.server.CampaignServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * J29: the frequency-capping user activity goes through RemoteRepositoryImpl, ApiManager and the
 * core's HTTP client to the campaign server stand-in (the other endpoints are reached by the job tests).
 */
@RunWith(RobolectricTestRunner::class)
class RemoteRepositoryTest {

    @Test
    fun frequencyDataReachesTheServer() {
        val file = File.createTempFile("campaigns", ".json").apply { writeText("""{"campaigns": []}"""); deleteOnExit() }
        val server = CampaignServer.start(file, out = null)
        val sdkInstance = SdkInstance(InstanceMeta("app-1", true), InitConfig("app-1", server.baseUrl))
        val remote = RemoteRepositoryImpl(sdkInstance, ApiManager(sdkInstance, emptyList()))
        val base = BaseRequest("app-1", DefaultParams().putString("app_id", "app-1"))
        val frequency = buildJsonObject { put("a_c", 2) }
        val payload = FrequencyCappingUserActivityPayload(JsonObject(emptyMap()), UserIdentifiers("uid-1"), frequency)
        val result = remote.syncFrequencyCappingUserActivity(FrequencyCappingUserActivityRequest(base, payload, DeviceType.MOBILE))
        server.stop()
        assertTrue(result is ResultSuccess)
        assertEquals(frequency, server.received("fc-sync").single()["frequency_data"])
    }
}
