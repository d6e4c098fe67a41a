/*
 * Implements the remote repository by pairing each request with an ApiManager call and a Parser
 * method. The API call returns a raw response, and the parser turns it into a NetworkResult. Each
 * method makes exactly one API call per invocation, with no caching or retry in this class.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaRequest
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import com.moengage.inapp.internal.model.network.TestInAppEventsRequest

internal class RemoteRepositoryImpl(
    private val sdkInstance: SdkInstance,
    private val apiManager: ApiManager
) : RemoteRepository {

    /**
     * Created once from the same SdkInstance at construction and reused for every response this
     * repository parses.
     */
    private val parser = Parser(sdkInstance)

    override fun fetchCampaignMeta(inAppMetaRequest: InAppMetaRequest): NetworkResult {
        return parser.parseCampaignMeta(apiManager.fetchCampaignMeta(inAppMetaRequest))
    }

    override fun fetchCampaignPayload(request: CampaignRequest): NetworkResult {
        val response = apiManager.fetchCampaignPayload(request)
        return parser.campaignFromResponse(response)
    }

    override fun fetchTestCampaign(request: CampaignRequest): NetworkResult {
        val response = apiManager.fetchTestCampaign(request)
        return parser.parseTestCampaignResponse(response)
    }

    override fun uploadStats(request: StatsUploadRequest): NetworkResult {
        val response = apiManager.uploadStats(request)
        return parser.parseStatsUploadResponse(response)
    }

    /**
     * The events go out through the API manager's upload call, and the parser decides the result
     * from its response.
     */
    override fun syncTestInAppEvents(request: TestInAppEventsRequest): NetworkResult {
        val response = apiManager.uploadTestInAppEvents(request)
        return parser.parseTestInAppEventResponse(response)
    }

    override fun fetchCampaignsPayload(request: CampaignsRequest): NetworkResult {
        val response = apiManager.fetchCampaignsPayload(request)
        return parser.campaignsFromResponse(response)
    }

    /**
     * The server only acknowledges the upload, so there is nothing to parse.
     */
    override fun syncFrequencyCappingUserActivity(request: FrequencyCappingUserActivityRequest): NetworkResult {
        val response = apiManager.syncFrequencyCappingUserActivity(request)
        // The response body is never read here: only its type decides the outcome, and both
        // results are built with no arguments.
        return if (response is ResponseSuccess) ResultSuccess() else ResultFailure()
    }
}
