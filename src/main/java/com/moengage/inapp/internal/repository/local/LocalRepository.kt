/*
 * Declares the storage contract the in-app module uses for its persisted data. It covers scalar
 * state such as the API sync interval, last sync time, global delay and HTML asset cleanup time.
 * It also covers the campaign table, with queries by kind, id and activity plus state and status
 * updates, the stats queue read in batches, the test in-app event and batch queues, and
 * frequency-capping settings with device-level and per-session data. Rows move as CampaignEntity,
 * StatModel and the test in-app entities, which Marshaller converts to and from database columns.
 */
package com.moengage.inapp.internal.repository.local

import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.inapp.internal.model.CampaignEntity
import com.moengage.inapp.internal.model.InAppGlobalState
import com.moengage.inapp.internal.model.StatModel
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppBatchEntity
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppEventEntity
import org.json.JSONException

/**
 * The local repository for all status from the device to support in-apps.
 */
internal interface LocalRepository {
    // region states
    fun storeApiSyncInterval(syncInterval: Long)
    fun getApiSyncInterval(): Long

    fun storeLastApiSyncTime(lastSyncTime: Long)
    fun getLastSyncTime(): Long

    fun storeGlobalDelay(globalDelay: Long)
    /**
     * The global delay has no separate getter here and is read back as part of InAppGlobalState.
     */
    fun getGlobalState(): InAppGlobalState
    // endregion states

    /**
     * Stores the in-apps present in the collection to the database.
     * Campaign configuration from the server can be stored or updated.
     */
    fun addOrUpdateInApp(newCampaigns: List<CampaignEntity>)

    /**
     * Deletes the expired data from the database.
     */
    fun deleteExpiredCampaigns()

    fun clearData(dataClearRequestTriggerPoint: DataClearRequestTriggerPoint)

    fun getGeneralCampaigns(): List<CampaignEntity>

    fun getSelfHandledCampaign(): List<CampaignEntity>

    /**
     * Declared to throw JSONException, so callers must be ready for request building to fail while
     * composing JSON.
     */
    @Throws(JSONException::class)
    fun baseRequest(): BaseRequest

    fun updateCampaignState(state: CampaignState, campaignId: String): Int
    fun updateLastShowTime(time: Long)

    fun getAllActiveCampaigns(): List<CampaignEntity>

    fun getCampaignById(campaignId: String): CampaignEntity?

    /**
     * Returns a batch of stored stats.
     */
    fun getStats(batchSize: Int): List<StatModel>

    /**
     * StatModel values carry the row _id that Marshaller.statFromCursor reads from column 0, which
     * ties a stat back to its stored row.
     */
    fun deleteStatById(stat: StatModel): Int
    fun writeStats(statModel: StatModel): Long
    fun getAllCampaigns(): List<CampaignEntity>

    fun storeHtmlAssetsDeleteTime(deleteTime: Long)

    fun getLastHtmlAssetsDeleteTime(): Long

    fun getTriggerCampaigns(): List<CampaignEntity>

    /**
     * Returns the push_permission meta count
     */
    fun getPushPermissionRequestCount(): Int

    /**
     * Returns campaigns with non-intrusive nudge display type
     */
    fun getNonIntrusiveNudgeCampaigns(): List<CampaignEntity>

    fun getTestInAppDataPoints(batchSize: Int): List<TestInAppEventEntity>

    fun addTestInAppEvent(event: TestInAppEventEntity): Long

    /**
     * Each TestInAppEventEntity carries the _id that Marshaller.testInAppDataPointFromCursor reads
     * from column 0 of its row.
     */
    fun deleteTestInAppEvents(dataPoints: List<TestInAppEventEntity>): Long

    fun deleteTestInAppBatchData(batchEntity: TestInAppBatchEntity): Int

    fun writeBatch(batchEntity: TestInAppBatchEntity): Long

    fun getBatchedData(batchSize: Int): List<TestInAppBatchEntity>

    fun storeTestInAppMeta(testInAppMeta: String)

    fun clearTestInAppMeta()

    fun getTestInAppMeta(): String?

    fun clearTestInAppSession()
    fun getSessionTriggeredCampaigns(): List<CampaignEntity>
    fun getQueryParams(): JsonObjectBuilder

    fun deleteCampaignById(campaignId: String): Int

    fun storeFrequencyCappingSettings(settings: FrequencyCapSettings)

    fun getFrequencyCappingSettings(): FrequencyCapSettings?

    fun storeFrequencyCappingDeviceLevelData(frequencyData: DeviceLevelFrequencyData?)
    fun fetchStoredFrequencyCappingDeviceLevelData(): DeviceLevelFrequencyData?
    fun storeSessionFrequencyCappingStats(frequencyData: FrequencyData)
    fun getStoredSessionFrequencyCappingStats(): FrequencyData?
    fun clearSessionFrequencyCappingStats()

    fun clearFrequencyCappingSettings()
    /**
     * Counterpart of updateCampaignState for the status column;
     * Marshaller.campaignStatusToContentValues builds a values set holding only that column.
     */
    fun updateCampaignStatus(campaignId: String, status: String): Int
}
