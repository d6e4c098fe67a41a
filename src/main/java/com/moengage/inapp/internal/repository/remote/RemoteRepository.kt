/*
 * Declares the in-app module's network operations: fetching campaign meta, single and batched
 * campaign payloads and test campaigns, and uploading stats, test in-app events and
 * frequency-capping user activity. Each method takes one request model and returns a NetworkResult
 * directly, which lets callers handle success and failure the same way for every call.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaRequest
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import com.moengage.inapp.internal.model.network.TestInAppEventsRequest

internal interface RemoteRepository {
    fun fetchCampaignMeta(inAppMetaRequest: InAppMetaRequest): NetworkResult

    fun fetchCampaignPayload(request: CampaignRequest): NetworkResult

    fun fetchTestCampaign(request: CampaignRequest): NetworkResult

    fun uploadStats(request: StatsUploadRequest): NetworkResult

    fun syncTestInAppEvents(request: TestInAppEventsRequest): NetworkResult

    fun fetchCampaignsPayload(request: CampaignsRequest): NetworkResult

    fun syncFrequencyCappingUserActivity(request: FrequencyCappingUserActivityRequest): NetworkResult
}
