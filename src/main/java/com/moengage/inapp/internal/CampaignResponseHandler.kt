/*
 * Turns in-app campaign fetch failures from the server into local campaign changes and delivery
 * stats. Errors for a single campaign go through handleCampaignPayloadError. It either records a
 * delivery status or parses the server's error body in handleServerError. Batch responses go
 * through handleCampaignsPayloadError for whole-request failures and handleFailedCampaigns for
 * failures of individual campaigns. There, processServerErrorCampaigns sorts each error into
 * control-group, segment re-evaluation, parsing or API-failure buckets and applies repository
 * writes and delivery logs per bucket; logPriorityStageFailure then records campaigns cut off by
 * the payload limit.
 */
package com.moengage.inapp.internal

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.network.CampaignError
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.repository.PARSING_ERROR_STATUS

import org.json.JSONObject

/**
 * These are compared against CampaignError.code and against each error campaign's status. 410 and
 * 412 lead to the error-body handling, while 409 is excluded from the API-failure stat in both the
 * single and batch paths.
 */
private const val ERROR_CODE_UPDATE_STATE = 410
private const val ERROR_CODE_SEGMENTATION_FAILURE = 412
private const val ERROR_CODE_PERSONALISATION_FAILURE = 409

/**
 * Holds no mutable state of its own. Each call fetches the delivery logger or controller for
 * sdkInstance from InAppInstanceProvider at the time it runs.
 */
internal class CampaignResponseHandler(
    private val sdkInstance: SdkInstance,
    private val repository: InAppRepository,
) {
    private val tag = "InApp_10.3.0_CampaignResponseHandler"

    /**
     * Branch order matters. A parsing exception with a campaign context wins over the status code,
     * so that failure is not also counted as an API failure. A parsing exception without a context
     * falls through to the code checks, and codes 409 and 200 record nothing.
     */
    fun handleCampaignPayloadError(error: CampaignError, request: CampaignRequest, context: Context) {
        sdkInstance.logger.log(
            message = { "$tag handleCampaignPayloadError() : Campaign: ${request.campaignId}, Error: $error" },
        )
        val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
        when {
            error.hasParsingException && request.campaignContext != null -> {
                deliveryLogger.updateStatForCampaign(request.campaignContext, "DLV_MAND_PARM_MIS")
            }

            // Only 410 and 412 have their error body read. handleServerError decides from its code
            // field whether to deactivate the campaign or count a control-group show.
            error.code == ERROR_CODE_UPDATE_STATE || error.code == ERROR_CODE_SEGMENTATION_FAILURE -> {
                handleServerError(error.message, request.campaignId, context)
            }

            // Any other code, for example 500 with a context, is recorded as DLV_API_FLR. Without
            // a context nothing is logged.
            error.code != ERROR_CODE_PERSONALISATION_FAILURE &&
                error.code != 200 &&
                request.campaignContext != null -> {
                deliveryLogger.updateStatForCampaign(request.campaignContext, "DLV_API_FLR")
            }
        }
    }

    /**
     * Fails the whole request at once: every campaign in request.campaigns gets the same status,
     * DLV_MAND_PARM_MIS when parsing failed and DLV_API_FLR otherwise. An empty list takes the
     * else branch, so bulkLogging receives an empty list.
     */
    fun handleCampaignsPayloadError(error: CampaignError, request: CampaignsRequest) {
        sdkInstance.logger.log(
            message = { "$tag handleCampaignsPayloadError() : will bulk log. Error: $error" },
        )
        val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)

        if (error.hasParsingException && request.campaigns.isNotEmpty()) {
            deliveryLogger.bulkLogging(request.campaigns, "DLV_MAND_PARM_MIS")
        } else {
            deliveryLogger.bulkLogging(request.campaigns, "DLV_API_FLR")
        }
    }

    /**
     * Process failed/error campaigns from response
     */
    fun handleFailedCampaigns(campaignsPayload: CampaignsPayload, request: CampaignsRequest, context: Context) {
        sdkInstance.logger.log { "$tag handleFailedCampaigns() : " }
        sdkInstance.logger.log {
            "$tag handleFailedCampaigns() : processing campaigns server. " +
                "Size: ${campaignsPayload.errorCampaigns.size}, \ncampaigns: ${campaignsPayload.errorCampaigns}"
        }
        // Error buckets are handled before the priority log, so status and state writes happen
        // before the limit-based stats are recorded.
        processServerErrorCampaigns(campaignsPayload, request, context)
        logPriorityStageFailure(campaignsPayload, request)
    }

    /**
     * Handle segment re-evaluation error (E002)
     * Marks campaign as inactive and triggers sync to re-evaluate segmentation.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun processSegmentReEvaluation(errorResponse: String, campaignId: String, context: Context) {
        // The status write and cache refresh complete before the sync is requested. Any failure in
        // the three steps is logged and swallowed, so the caller keeps going.
        try {
            sdkInstance.logger.log {
                "$tag processSegmentReEvaluation() : Campaign id: $campaignId, error response: $errorResponse"
            }
            repository.updateCampaignStatus(campaignId = campaignId, status = IN_APP_CAMPAIGN_STATUS_IN_ACTIVE)
            repository.updateCache()
            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .syncInAppMeta(context, SyncType.SEGMENT_RE_EVALUATION)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                level = LogLevel.ERROR,
                message = { "$tag processSegmentReEvaluation() : " },
                throwable = t,
            )
        }
    }

    /**
     * Batch form of processSegmentReEvaluation. All ids are marked inactive first, then one cache
     * refresh and one SEGMENT_RE_EVALUATION sync cover the whole list. An exception on any id
     * stops the loop and skips the refresh and sync, leaving later ids unchanged.
     */
    private fun processSegmentReEvaluationBatch(campaignIds: List<String>, context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag processSegmentReEvaluationBatch() : Campaign ids: $campaignIds"
            }
            campaignIds.forEach { campaignId ->
                repository.updateCampaignStatus(campaignId = campaignId, status = IN_APP_CAMPAIGN_STATUS_IN_ACTIVE)
            }
            repository.updateCache()
            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .syncInAppMeta(context, SyncType.SEGMENT_RE_EVALUATION)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                level = LogLevel.ERROR,
                message = { "$tag processSegmentReEvaluationBatch() : " },
                throwable = t,
            )
        }
    }

    /**
     * Update campaign Stat for control group campaign
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun updateCampaignStateForControlGroup(campaignId: String) {
        sdkInstance.logger.log {
            "$tag updateCampaignStateForControlGroup() : Campaign: $campaignId"
        }

        // An unknown campaign id returns here without writing state or refreshing the cache.
        val campaign = repository.getCampaignById(campaignId) ?: return

        // Counts the control-group hit as a show. For example, a campaign with showCount 3 and
        // isClicked false is saved with showCount 4, the current time in seconds and isClicked
        // still false.
        val updatedState = CampaignState(
            campaign.state.showCount + 1,
            currentSeconds(),
            campaign.state.isClicked,
        )
        repository.updateCampaignState(updatedState, campaignId)
        repository.updateCache()
    }

    /**
     * Applies the same per-id state update as updateCampaignStateForControlGroup. Missing
     * campaigns are skipped with return@forEach rather than ending the loop, and no cache refresh
     * happens here; processServerErrorCampaigns refreshes it after all buckets.
     */
    private fun updateCampaignStateForControlGroupBatch(campaignIds: List<String>) {
        sdkInstance.logger.log {
            "$tag updateCampaignStateForControlGroupBatch() : Campaign ids: $campaignIds"
        }

        campaignIds.forEach { campaignId ->
            val campaign = repository.getCampaignById(campaignId) ?: return@forEach

            val updatedState = CampaignState(
                campaign.state.showCount + 1,
                currentSeconds(),
                campaign.state.isClicked,
            )
            repository.updateCampaignState(updatedState, campaignId)
        }
    }

    /**
     * A blank body returns at once. Otherwise the body must parse as a JSON object, and its code
     * field, empty when absent, selects the action; any other code does nothing. Malformed JSON is
     * caught and logged.
     */
    private fun handleServerError(errorResponse: String, campaignId: String, context: Context) {
        if (errorResponse.isBlank()) return

        try {
            val errorJson = JSONObject(errorResponse)
            val errorCode = errorJson.optString("code", "")

            when (errorCode) {
                ERROR_CODE_SEGMENTATION_RE_EVALUATION -> processSegmentReEvaluation(errorResponse, campaignId, context)
                ERROR_CODE_GLOBAL_CONTROL_GROUP -> updateCampaignStateForControlGroup(campaignId)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                level = LogLevel.ERROR,
                message = { "$tag handleServerError() : " },
                throwable = t,
            )
        }
    }

    private fun processServerErrorCampaigns(
        campaignsPayload: CampaignsPayload,
        request: CampaignsRequest,
        context: Context,
    ) {
        sdkInstance.logger.log { "$tag processServerErrorCampaigns() : " }

        val segmentReEvaluationCampaignIds = mutableListOf<String>()
        val controlGroupCampaignIds = mutableListOf<String>()
        val parsingErrorCampaigns = mutableListOf<InAppCampaign>()
        val apiFailureCampaigns = mutableListOf<InAppCampaign>()

        // Separate error campaigns into categories
        campaignsPayload.errorCampaigns.forEach { errorMeta ->
            try {
                // first throws when no requested campaign has the error's id. The catch below logs
                // it and skips that error, so it lands in no bucket.
                val inAppCampaign = request.campaigns.first { it.campaignMeta.campaignId == errorMeta.campaignId }
                when {
                    // Both status and code must match for the control-group and re-evaluation
                    // buckets. For example, status 410 with another code falls through to the
                    // later checks and is counted as an API failure unless it matches
                    // PARSING_ERROR_STATUS.
                    errorMeta.status == ERROR_CODE_UPDATE_STATE && ERROR_CODE_GLOBAL_CONTROL_GROUP == errorMeta.code -> {
                        controlGroupCampaignIds.add(errorMeta.campaignId)
                    }

                    errorMeta.status == ERROR_CODE_SEGMENTATION_FAILURE &&
                        errorMeta.code == ERROR_CODE_SEGMENTATION_RE_EVALUATION -> {
                        segmentReEvaluationCampaignIds.add(errorMeta.campaignId)
                    }

                    errorMeta.status == PARSING_ERROR_STATUS -> {
                        parsingErrorCampaigns.add(inAppCampaign)
                    }

                    // Errors with status 409 or 200 land in no bucket and record nothing.
                    errorMeta.status != ERROR_CODE_PERSONALISATION_FAILURE &&
                        errorMeta.status != 200 -> {
                        apiFailureCampaigns.add(inAppCampaign)
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    level = LogLevel.ERROR,
                    message = { "$tag processServerErrorCampaigns(): " },
                    throwable = t,
                )
            }
        }

        // Batch operations are executed after processing all campaigns
        if (controlGroupCampaignIds.isNotEmpty()) {
            // Buckets are applied only after the whole loop, so each repository batch runs once
            // per list rather than being interleaved with the matching.
            updateCampaignStateForControlGroupBatch(controlGroupCampaignIds)
        }
        if (segmentReEvaluationCampaignIds.isNotEmpty()) {
            processSegmentReEvaluationBatch(segmentReEvaluationCampaignIds, context)
        }

        // Handle parsing errors
        if (parsingErrorCampaigns.isNotEmpty()) {
            val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
            // A campaign without a campaign context cannot get this status and only produces an
            // error log.
            parsingErrorCampaigns.forEach { campaign ->
                if (campaign.campaignMeta.campaignContext != null) {
                    deliveryLogger.updateStatForCampaign(
                        campaignContext = campaign.campaignMeta.campaignContext,
                        status = "DLV_MAND_PARM_MIS",
                    )
                } else {
                    sdkInstance.logger.log(
                        level = LogLevel.ERROR,
                        message = { "$tag processServerErrorCampaigns(): couldn't log payload parsing error" },
                    )
                }
            }
        }

        // Handle API failures
        if (apiFailureCampaigns.isNotEmpty()) {
            // Unlike the parsing errors, API failures go through the campaign overload with no
            // context check.
            val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
            apiFailureCampaigns.forEach { campaign ->
                deliveryLogger.updateStatForCampaign(campaign = campaign, status = "DLV_API_FLR")
            }
        }

        // Update cache once after all changes
        if (controlGroupCampaignIds.isNotEmpty() || segmentReEvaluationCampaignIds.isNotEmpty()) {
            // The control-group batch does no refresh of its own, so this call makes its state
            // writes visible. When re-evaluation ran, the cache is refreshed here again after that
            // batch's own refresh.
            repository.updateCache()
        }
    }

    /**
     * Splits request.campaigns by position against campaignsPayload.limit. For example, with limit
     * 2 and campaigns A, B, C, campaigns A and B count as higher priority and C is logged with
     * PRT_HIGH_PRT_CMP_AVL listing A and B. When the limit is at least the list size nothing is
     * logged; with limit 0 every campaign is logged with empty id lists.
     */
    private fun logPriorityStageFailure(campaignsPayload: CampaignsPayload, request: CampaignsRequest) {
        sdkInstance.logger.log { "$tag logPriorityStageFailure() : logging priority stage failure" }

        val (validCampaigns, rejectedCampaigns) = request.campaigns
            .withIndex()
            .partition { (index, _) -> index < campaignsPayload.limit }

        val higherPriorityCampaignIds = validCampaigns.map { it.value.campaignMeta.campaignId }
        // Uses the context's formatted id when a context is present and falls back to the raw
        // campaign id. Both id lists therefore keep the same length and order as validCampaigns.
        val higherPriorityFormattedCampaignIds = validCampaigns.map {
            it.value.campaignMeta.campaignContext
                ?.formattedCampaignId ?: it.value.campaignMeta.campaignId
        }

        rejectedCampaigns.forEach {
            InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).logHighPriorityCampaignsAvailableError(
                campaign = it.value,
                reason = "PRT_HIGH_PRT_CMP_AVL",
                higherPriorityCampaignIds = higherPriorityCampaignIds,
                higherPriorityFormattedCampaignIds = higherPriorityFormattedCampaignIds,
            )
        }
    }
}
