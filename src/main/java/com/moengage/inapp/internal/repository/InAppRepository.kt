/*
 * Joins the local in-app store, to which every LocalRepository call is delegated, with the remote
 * API, and writes what the server returns back into that store. Most network calls build their
 * request from baseRequest() and unwrap the NetworkResult by type. Meta sync stores campaigns and
 * settings. Payload fetches return parsed payloads and pass server errors to a
 * CampaignResponseHandler that is given this repository. Stats upload drains stored stats batch by
 * batch under one lock. Logout and reset upload stats before clearing, and every clear is followed
 * by a refresh of the instance's cache.
 */
package com.moengage.inapp.internal.repository

import android.content.Context
import com.moengage.core.internal.data.getUserIdentifiers
import com.moengage.core.internal.exception.NetworkRequestFailedException
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.core.internal.utils.getDeviceType
import com.moengage.inapp.internal.CampaignResponseHandler
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.STATISTICS_BATCH_SIZE
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.TriggerRequestMeta
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.network.CampaignError
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaRequest
import com.moengage.inapp.internal.model.network.MetaResponse
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import com.moengage.inapp.internal.model.network.TestInAppEventsRequest
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.repository.local.LocalRepository
import com.moengage.inapp.internal.repository.remote.RemoteRepository
import kotlinx.serialization.json.JsonObject

private const val ERROR_CODE_PERSONALISATION_FAILURE = 409

private const val ERROR_CODE_UPDATE_STATE = 410

/**
 * The in-app data of one instance: the local store (which it exposes as its own [LocalRepository])
 * and the server behind [remoteRepository], joined for meta sync, payload fetches, stats upload,
 * clearing and the cache refresh.
 */
internal class InAppRepository(
    private val localRepository: LocalRepository,
    private val remoteRepository: RemoteRepository,
    private val sdkInstance: SdkInstance
) : LocalRepository by localRepository {

    private val tag = "${MODULE_TAG}InAppRepository"

    /**
     * Guards uploadStats so that two callers never read and send the same stored batch at once;
     * onLogout and syncAndResetData also pass through it.
     */
    private val statsUploadLock = Any()

    /**
     * Read from the remote config on each call, so a config change takes effect without rebuilding
     * the repository.
     */
    fun isModuleEnabled(): Boolean = sdkInstance.remoteConfig.moduleStatus.isInAppEnabled

    /**
     * Fetches the campaign meta and stores it with the sync time, interval, global delay and
     * frequency-capping settings the server sent; throws [NetworkRequestFailedException] when the
     * server does not answer with meta.
     */
    fun fetchInAppCampaignMeta(
        deviceType: DeviceType,
        isPushPrivateEnabled: Boolean,
        attributesJson: JsonObject,
        identifiers: UserIdentifiers,
        testInAppMeta: TestInAppMeta?
    ) {
        sdkInstance.logger.log { "$tag fetchInAppCampaignMeta() : Fetching in-app campaign meta" }
        // The identifiers go to the server as JSON, converted by identifiersToJson below.
        val request = InAppMetaRequest(
            baseRequest(), deviceType, isPushPrivateEnabled, testInAppMeta, attributesJson, identifiersToJson(identifiers)
        )
        val result = remoteRepository.fetchCampaignMeta(request)
        // A success whose data is not a MetaResponse is treated like a failure; in that case the
        // exception message carries null, because only a ResultFailure supplies data.
        val meta = (result as? ResultSuccess)?.data as? MetaResponse
            ?: throw NetworkRequestFailedException("Meta sync failed: ${(result as? ResultFailure)?.data}")
        sdkInstance.logger.log {
            "$tag fetchInAppCampaignMeta() : campaigns: ${meta.campaigns.size}, sync interval: ${meta.syncInterval}, global delay: ${meta.globalDelay}"
        }
        // Reached only after valid meta arrived, so a failed fetch leaves the previous sync time
        // untouched.
        storeLastApiSyncTime(currentSeconds())
        addOrUpdateInApp(meta.campaigns)
        // A sync interval of 0 or less keeps the stored one, while a global delay of 0 is stored
        // and only negative values are skipped.
        if (meta.syncInterval > 0) storeApiSyncInterval(meta.syncInterval)
        if (meta.globalDelay >= 0) storeGlobalDelay(meta.globalDelay)
        val settings = meta.frequencyCapSettings
        // Clearing on absence keeps settings from an earlier sync from outliving a response that
        // omits them.
        if (settings != null) storeFrequencyCappingSettings(settings) else clearFrequencyCappingSettings()
    }

    /**
     * The payload of one campaign, or null when the server refused it; a refusal is handed to
     * [CampaignResponseHandler], which logs it or updates the campaign.
     */
    fun fetchCampaignPayload(
        campaign: InAppCampaign,
        contextClassName: String,
        inAppContexts: Set<String>,
        deviceType: DeviceType,
        triggerMeta: TriggerRequestMeta?,
        userIdentifiers: JsonObject,
        context: Context
    ): CampaignPayload? {
        sdkInstance.logger.log { "$tag fetchCampaignPayload() : campaign: ${campaign.campaignMeta.campaignId}" }
        val request = CampaignRequest(
            baseRequest(), campaign.campaignMeta.campaignId, contextClassName, inAppContexts,
            triggerMeta, campaign.campaignMeta.campaignContext, deviceType, campaign.campaignMeta.inAppType, userIdentifiers
        )
        // A success with data that is not a CampaignPayload yields null without reaching the
        // handler, and so does a failure whose data is not a CampaignError.
        return when (val result = remoteRepository.fetchCampaignPayload(request)) {
            is ResultSuccess -> result.data as? CampaignPayload
            is ResultFailure -> {
                (result.data as? CampaignError)?.let {
                    // The handler receives this repository and the original request, so it can
                    // reach the stored campaign that the error refers to.
                    CampaignResponseHandler(sdkInstance, this).handleCampaignPayloadError(it, request, context)
                }
                null
            }
        }
    }

    /**
     * The payloads of several campaigns in one call; the campaigns the server left out or refused
     * are handed to [CampaignResponseHandler].
     */
    fun fetchCampaignsPayload(
        campaigns: List<InAppCampaign>,
        contextClassName: String,
        inAppContexts: Set<String>,
        deviceType: DeviceType,
        userIdentifiers: JsonObject,
        context: Context
    ): CampaignsPayload? {
        sdkInstance.logger.log { "$tag fetchCampaignsPayload() : campaigns: ${campaigns.size}" }
        val request = CampaignsRequest(
            baseRequest(), campaigns, contextClassName, inAppContexts, deviceType, userIdentifiers
        )
        // Built once because both branches may need it.
        val handler = CampaignResponseHandler(sdkInstance, this)
        return when (val result = remoteRepository.fetchCampaignsPayload(request)) {
            is ResultSuccess -> (result.data as? CampaignsPayload)?.also { handler.handleFailedCampaigns(it, request, context) }
            is ResultFailure -> {
                (result.data as? CampaignError)?.let { handler.handleCampaignsPayloadError(it, request) }
                null
            }
        }
    }

    /**
     * The payload of a test campaign (any campaign, whatever its rules), or null when it cannot be
     * fetched.
     */
    fun fetchTestCampaignPayload(campaignId: String, deviceType: DeviceType, userIdentifiers: JsonObject): CampaignPayload? {
        sdkInstance.logger.log { "$tag fetchTestCampaignPayload() : campaign: $campaignId" }
        // Context class, contexts, trigger meta, campaign context and in-app type are all null,
        // because a test campaign is asked for by id alone.
        val request = CampaignRequest(baseRequest(), campaignId, null, null, null, null, deviceType, null, userIdentifiers)
        // Any failure, or a success of another type, gives null, and the error details are
        // dropped.
        return (remoteRepository.fetchTestCampaign(request) as? ResultSuccess)?.data as? CampaignPayload
    }

    fun syncTestInAppEvents(request: TestInAppEventsRequest): NetworkResult = remoteRepository.syncTestInAppEvents(request)

    /**
     * Sends the stored stats in batches, deleting each once the server took it; stops at the first
     * refusal so the rest wait for the next upload.
     */
    fun uploadStats() {
        synchronized(statsUploadLock) {
            sdkInstance.logger.log { "$tag uploadStats() : " }
            // The loop ends only when the store is empty or an upload fails; each success deletes
            // its stat, so the next getStats call returns rows not yet sent.
            while (true) {
                val stats = getStats(STATISTICS_BATCH_SIZE)
                if (stats.isEmpty()) return
                for (stat in stats) {
                    val result = remoteRepository.uploadStats(StatsUploadRequest(baseRequest(), stat, getQueryParams()))
                    // Example: if a batch holds three stats and the second upload fails, the first
                    // is already deleted and the second and third stay stored for the next call.
                    if (result is ResultFailure) {
                        sdkInstance.logger.log { "$tag uploadStats() : upload failed, will retry later." }
                        return
                    }
                    // Deleting only after a success means that an interruption between the upload
                    // and the delete can send that stat again on the next run.
                    deleteStatById(stat)
                }
            }
        }
    }

    /**
     * Sends the current user's frequency-capping activity (campaign counts by period) to the server.
     */
    fun syncDeviceLevelFrequencyData(context: Context, frequencyData: JsonObject) {
        // One base request feeds both the payload's default params and the request, so the two
        // carry the same values.
        val baseRequest = baseRequest()
        val payload = FrequencyCappingUserActivityPayload(
            baseRequest.defaultParams.build().toJsonObject(), context.getUserIdentifiers(sdkInstance), frequencyData
        )
        val result = remoteRepository.syncFrequencyCappingUserActivity(
            FrequencyCappingUserActivityRequest(baseRequest, payload, getDeviceType(context))
        )
        // The result is only logged; a failure is neither thrown nor retried here.
        sdkInstance.logger.log { "$tag syncDeviceLevelFrequencyData() : synced: ${result is ResultSuccess}" }
    }

    /**
     * Null when no entity is stored under that id; otherwise the stored entity is mapped to the
     * campaign model.
     */
    fun getInAppCampaignById(campaignId: String): InAppCampaign? =
        getCampaignById(campaignId)?.let { PayloadMapper().campaignEntityToCampaign(it) }

    /**
     * The meta is stored as a JSON string, and a malformed string makes decodeFromString throw
     * rather than return null.
     */
    fun getTestInAppMetaData(): TestInAppMeta? =
        getTestInAppMeta()?.let { defaultJsonSerializer.decodeFromString(TestInAppMeta.serializer(), it) }

    fun updateCache() {
        // Rebuilds the in-memory cache of this SDK instance from the repository's current stored
        // data.
        InAppInstanceProvider.getCacheForInstance(sdkInstance).updateCache(this)
    }

    /**
     * Uploads what the user left, then removes the user's in-app data.
     */
    fun onLogout(context: Context) {
        sdkInstance.logger.log { "$tag onLogout() : " }
        // Runs first so that stored stats still reach the server before the data is cleared.
        uploadStats()
        clearDataAndUpdateCache(DataClearRequestTriggerPoint.LOGOUT)
    }

    /**
     * Same sequence as onLogout, with the trigger point chosen by the caller and passed through to
     * clearData.
     */
    fun syncAndResetData(context: Context, dataClearRequestTriggerPoint: DataClearRequestTriggerPoint) {
        sdkInstance.logger.log { "$tag syncAndResetData() : $dataClearRequestTriggerPoint" }
        uploadStats()
        clearDataAndUpdateCache(dataClearRequestTriggerPoint)
    }

    fun clearDataAndUpdateCache(dataClearRequestTriggerPoint: DataClearRequestTriggerPoint) {
        sdkInstance.logger.log { "$tag clearDataAndUpdateCache() : $dataClearRequestTriggerPoint" }
        // The cache update follows the clear so that in-memory state matches the emptied store.
        clearData(dataClearRequestTriggerPoint)
        updateCache()
    }

    /**
     * Uses the shared serializer settings; the cast expects an object-shaped encoding and throws
     * ClassCastException otherwise.
     */
    private fun identifiersToJson(identifiers: UserIdentifiers): JsonObject =
        defaultJsonSerializer.encodeToJsonElement(UserIdentifiers.serializer(), identifiers) as JsonObject
}
