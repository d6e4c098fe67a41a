/*
 * Gathers per-campaign delivery reasons in memory and later writes them as one stored stat. Stage
 * failure methods turn a stage prefix and evaluation status into a reason string. Other methods
 * take the reason as given. Every path ends in addReason, which appends a timestamped event under
 * the campaign's formatted id. writeStatsToStorage empties the in-memory map into a single
 * StatModel row, and uploadStats does that write before asking the repository to upload.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.StatModel
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.stats.CampaignStats
import com.moengage.inapp.internal.model.stats.InAppStatEvent
import com.moengage.inapp.model.CampaignContext
import java.util.UUID
import org.json.JSONObject

/**
 * Collects the delivery stats of one instance: for each campaign (by its formatted id) the reasons
 * it was attempted, skipped or failed, each with the times it happened. [writeStatsToStorage] moves
 * what was collected into one stored stat; [uploadStats] then sends the stored stats to the server.
 * Campaigns without a campaign context have no formatted id and are not logged.
 */
internal class DeliveryLogger(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}DeliveryLogger"

    /**
     * Guards every read and write of stats; addReason and writeStatsToStorage both take it.
     */
    private val lock = Any()

    /**
     * Formatted campaign id, then reason, then events in the order they were added. Two "ATM" logs
     * for the same campaign give one entry holding a list of two events.
     */
    private val stats = mutableMapOf<String, MutableMap<String, MutableList<InAppStatEvent>>>()

    fun logCampaignAttempted(campaigns: List<InAppCampaign>) {
        // Every campaign passed in gets an "ATM" reason stamped with the current time.
        campaigns.forEach { updateStatForCampaign(it, "ATM") }
    }

    fun logPriorityStageFailure(campaign: InAppCampaign, statusCode: EvaluationStatusCode) {
        // A status with no mapped reason, such as a success, records nothing. EXPIRY at this stage
        // becomes "PRT_EXP".
        reasonFor("PRT_", statusCode)?.let { updateStatForCampaign(campaign, it) }
    }

    fun logImpressionStageFailure(payload: CampaignPayload, statusCode: EvaluationStatusCode) {
        reasonFor("IMP_", statusCode)?.let { updateStatForCampaign(payload, it) }
    }

    fun logEvaluationStageFailures(campaigns: List<InAppCampaign>, statusCode: EvaluationStatusCode) {
        // Returns before the loop when the status has no reason, so no campaign is touched.
        val reason = reasonFor("EVL_", statusCode) ?: return
        campaigns.forEach { updateStatForCampaign(it, reason) }
    }

    /**
     * The campaign lost to campaigns of higher priority; their formatted ids go with the reason.
     */
    fun logHighPriorityCampaignsAvailableError(
        campaign: InAppCampaign,
        reason: String,
        timestamp: String = currentISOTime(),
        higherPriorityCampaignIds: List<String>,
        higherPriorityFormattedCampaignIds: List<String>
    ) {
        sdkInstance.logger.log {
            "$tag logHighPriorityCampaignsAvailableError() : ${campaign.campaignMeta.campaignId} lost to $higherPriorityCampaignIds"
        }
        // The event carries the formatted ids of the winning campaigns; their plain ids reach only
        // the log line.
        addReason(campaign.campaignMeta.campaignContext, reason, InAppStatEvent(timestamp, higherPriorityFormattedCampaignIds))
    }

    fun bulkLogging(campaigns: List<InAppCampaign>, reason: String) {
        campaigns.forEach { updateStatForCampaign(it, reason) }
    }

    /**
     * The three overloads differ only in where the campaign context comes from. Each stamps the
     * event with the current ISO time and relies on addReason to drop a null context.
     */
    fun updateStatForCampaign(payload: CampaignPayload, reason: String) {
        addReason(payload.campaignContext, reason, InAppStatEvent(currentISOTime()))
    }

    fun updateStatForCampaign(campaignContext: CampaignContext, status: String) {
        addReason(campaignContext, status, InAppStatEvent(currentISOTime()))
    }

    fun updateStatForCampaign(campaign: InAppCampaign, status: String) {
        addReason(campaign.campaignMeta.campaignContext, status, InAppStatEvent(currentISOTime()))
    }

    /**
     * Stores what was collected as one stat row, keyed by formatted campaign id, and starts afresh.
     */
    fun writeStatsToStorage(context: Context) {
        // Takes a snapshot and clears the map under the lock, so events added afterwards go into
        // the next batch. JSON building and the repository write happen outside the lock.
        val pending = synchronized(lock) {
            // With nothing collected, no row is written at all.
            if (stats.isEmpty()) return
            stats.toMap().also { stats.clear() }
        }
        sdkInstance.logger.log { "$tag writeStatsToStorage() : campaigns: ${pending.keys}" }
        val statsJson = JSONObject()
        // Each campaign's reasons map is serialised through CampaignStats and stored under its
        // formatted id in one JSON object.
        pending.forEach { (formattedCampaignId, reasons) ->
            statsJson.put(
                formattedCampaignId,
                JSONObject(defaultJsonSerializer.encodeToString(CampaignStats.serializer(), CampaignStats(reasons)))
            )
        }
        // The row is stamped with the current millis and a fresh random UUID as request id.
        InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .writeStats(StatModel(timestamp = currentMillis(), requestId = UUID.randomUUID().toString(), statsJson = statsJson))
    }

    fun uploadStats(context: Context) {
        // Writing first puts whatever is still in memory into storage before the upload reads it.
        writeStatsToStorage(context)
        InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).uploadStats()
    }

    private fun addReason(campaignContext: CampaignContext?, reason: String, event: InAppStatEvent) {
        // Without a context there is no formatted id to key by, so the reason is only logged.
        if (campaignContext == null) {
            sdkInstance.logger.log { "$tag addReason() : no campaign context, cannot log $reason" }
            return
        }
        sdkInstance.logger.log { "$tag addReason() : ${campaignContext.formattedCampaignId}: $reason" }
        synchronized(lock) {
            // The first reason for a campaign creates its inner map, and the first event for a
            // reason creates its list.
            stats.getOrPut(campaignContext.formattedCampaignId) { mutableMapOf() }
                .getOrPut(reason) { mutableListOf() }.add(event)
        }
    }

    /**
     * The stat reason for a status at a stage (prefix PRT_, IMP_ or EVL_); null for a success.
     */
    private fun reasonFor(stagePrefix: String, statusCode: EvaluationStatusCode): String? {
        // Codes without a branch here, including SUCCESS, fall to else and yield null.
        val suffix = when (statusCode) {
            EvaluationStatusCode.GLOBAL_DELAY -> "GBL_DEL"
            EvaluationStatusCode.EXPIRY -> "EXP"
            EvaluationStatusCode.INVALID_SCREEN -> "SCR_MISMATCH"
            EvaluationStatusCode.INVALID_CONTEXT -> "CTX_MISMATCH"
            EvaluationStatusCode.MAX_COUNT -> "MAX_TIM_SHWN"
            EvaluationStatusCode.CAMPAIGN_DELAY -> "MIN_DEL"
            EvaluationStatusCode.BLOCKED_ON_SCREEN -> "SCR_BLK"
            EvaluationStatusCode.ORIENTATION_NOT_SUPPORTED -> "ORT_UNSPP"
            EvaluationStatusCode.WEB_VIEW_NOT_AVAILABLE -> "WEB_VIEW_UNAVL"
            EvaluationStatusCode.CAMPAIGN_PURPOSE_SERVED -> "PURPOSE_SERVED"
            EvaluationStatusCode.NUDGE_POSITION_UNAVAILABLE -> "NUDGE_POS_UNAVL"
            EvaluationStatusCode.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED -> "MAX_NUDGES_SHWN"
            EvaluationStatusCode.FREQUENCY_CAPPING_ALL_CAMPAIGNS_LIMIT_REACHED -> "FC_ALL_CMP"
            EvaluationStatusCode.FREQUENCY_CAPPING_ALL_TAGS_LIMIT_REACHED -> "FC_ALL_TAGS"
            EvaluationStatusCode.FREQUENCY_CAPPING_ANY_TAGS_LIMIT_REACHED -> "FC_ANY_TAGS"
            EvaluationStatusCode.FREQUENCY_CAPPING_CUSTOM_EVENT_TRIGGER_LIMIT_REACHED -> "FC_CSTM_EVT"
            EvaluationStatusCode.FREQUENCY_CAPPING_SCREEN_LOAD_TRIGGER_LIMIT_REACHED -> "FC_SCR_LOAD"
            EvaluationStatusCode.FREQUENCY_CAPPING_SESSION_START_TRIGGER_LIMIT_REACHED -> "FC_SSN_STRT"
            EvaluationStatusCode.CANCELLED_BEFORE_DELAY -> "CNCL_BEF_DEL"
            EvaluationStatusCode.TRIGGERED_CONDITION_USER_NOT_ON_APP -> "USR_NOT_ON_APP"
            EvaluationStatusCode.TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED -> "SEC_PATH_EXP"
            else -> return null
        }
        // With the "IMP_" prefix, MAX_COUNT becomes "IMP_MAX_TIM_SHWN".
        return stagePrefix + suffix
    }
}
