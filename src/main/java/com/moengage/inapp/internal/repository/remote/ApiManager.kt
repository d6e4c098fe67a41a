/*
 * Sends each in-app network call as a RestRequest on one RestClient, built from the instance's
 * base URL and the given interceptors. Each public method builds a path under the shared base
 * path, adding query values from its request, and pairs it with a JSON body. It then passes both
 * to send, which logs the outcome and returns the raw NetworkResponse unchanged. PayloadBuilder
 * builds most bodies, but test events and frequency-capping sync are encoded directly with
 * kotlinx.serialization.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.Interceptor
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.RestRequest
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaRequest
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import com.moengage.inapp.internal.model.network.TestInAppEventsPayload
import com.moengage.inapp.internal.model.network.TestInAppEventsRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * send puts this prefix before every path, so fetching campaign c1 goes to
 * v1/inapp/campaign/c1?device_type= followed by the request's device type.
 */
private const val BASE_PATH = "v1/inapp/"
private const val PATH_META = "meta"
/**
 * It ends with a slash because the campaign id is appended directly after it.
 */
private const val PATH_CAMPAIGN = "campaign/"
private const val PATH_CAMPAIGNS = "campaigns"
/**
 * The test campaign path also takes the id directly after the slash and carries no query
 * parameters.
 */
private const val PATH_TEST_CAMPAIGN = "test/"
private const val PATH_STATS = "stats"
private const val PATH_TEST_EVENTS = "test-events"
private const val PATH_FC_SYNC = "fc-sync"

/**
 * Builds each in-app request (bodies from PayloadBuilder) and sends it through the core's HTTP client
 * to the base URL of the instance's settings, after the core's interceptors. Returns the raw response
 * for the Parser.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    interceptors: List<Interceptor>
) {
    private val tag = "InApp_10.3.0_ApiManager"
    /**
     * Both the builder and the client are created once per ApiManager and reused for every call.
     */
    private val payloadBuilder = PayloadBuilder()
    private val client = RestClient(sdkInstance.initConfig.baseUrl, interceptors)

    /**
     * Query values are inserted with string templates, so each one appears as its toString.
     */
    fun fetchCampaignMeta(request: InAppMetaRequest): NetworkResponse = send(
        PATH_META + "?device_type=${request.deviceType}&push_opt_in=${request.pushOptInStatus}" +
            "&inapp_version=${request.inAppVersion}",
        payloadBuilder.buildInAppMetaPayload(request)
    )

    fun fetchCampaignPayload(request: CampaignRequest): NetworkResponse =
        send(PATH_CAMPAIGN + request.campaignId + "?device_type=${request.deviceType}", payloadBuilder.buildCampaignPayload(request))

    fun fetchCampaignsPayload(request: CampaignsRequest): NetworkResponse =
        send(PATH_CAMPAIGNS + "?device_type=${request.deviceType}", payloadBuilder.buildCampaignsPayload(request))

    fun fetchTestCampaign(request: CampaignRequest): NetworkResponse =
        send(PATH_TEST_CAMPAIGN + request.campaignId, payloadBuilder.buildTestPayloadCall(request))

    fun uploadStats(request: StatsUploadRequest): NetworkResponse =
        send(PATH_STATS + "?inapp_version=${request.inAppVersion}", payloadBuilder.buildStatsPayload(request))

    /**
     * This is the only call that passes a request id, and send puts it into a Request-Id header.
     */
    fun uploadTestInAppEvents(request: TestInAppEventsRequest): NetworkResponse = send(
        PATH_TEST_EVENTS,
        Json.encodeToJsonElement(TestInAppEventsPayload.serializer(), request.payload).jsonObject,
        request.requestId
    )

    fun syncFrequencyCappingUserActivity(request: FrequencyCappingUserActivityRequest): NetworkResponse = send(
        PATH_FC_SYNC + "?device_type=${request.deviceType}",
        Json.encodeToJsonElement(FrequencyCappingUserActivityPayload.serializer(), request.payload).jsonObject
    )

    /**
     * The requestId defaults to null, and in that case no Request-Id header is set.
     */
    private fun send(path: String, body: JsonObject, requestId: String? = null): NetworkResponse {
        val request = RestRequest(BASE_PATH + path, body)
        requestId?.let { request.headers["Request-Id"] = it }
        // The log names the path, followed by either the failure's code and message or ok.
        return client.execute(request).also { response ->
            sdkInstance.logger.log {
                "$tag send() : $path -> " +
                    if (response is ResponseFailure) "failed ${response.errorCode}: ${response.errorMessage}" else "ok"
            }
        }
    }
}
