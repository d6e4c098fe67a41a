/*
 * Defines the default campaign ordering and the preference keys for in-app sync, delay, asset
 * cleanup and frequency-capping state.
 */
package com.moengage.inapp.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.DefaultParams
import com.moengage.core.internal.storage.database.contract.PROJECTION_INAPP_STATS
import com.moengage.core.internal.storage.database.contract.PROJECTION_INAPP_V3
import com.moengage.core.internal.storage.database.contract.PROJECTION_TEST_INAPP_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.PROJECTION_TEST_INAPP_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_STATS
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_V3
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_TEST_INAPP_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_TEST_INAPP_DATA_POINTS
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.DEFAULT_API_SYNC_INTERVAL
import com.moengage.inapp.internal.DEFAULT_GLOBAL_DELAY_IN_APP
import com.moengage.inapp.internal.DEFAULT_LAST_SYNC_TIME
import com.moengage.inapp.internal.INAPP_VERSION
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_STATUS_ACTIVE
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_TYPE_GENERAL
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_TYPE_SESSION
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_TYPE_SMART
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_SELF_HANDLED
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.TEST_IN_APP_KEY_META
import com.moengage.inapp.internal.model.CampaignEntity
import com.moengage.inapp.internal.model.InAppGlobalState
import com.moengage.inapp.internal.model.StatModel
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppBatchEntity
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppEventEntity
import kotlinx.serialization.KSerializer

/**
 * Sorts by priority, highest first, then by newest update. For example, priority 5 precedes
 * priority 3 regardless of time.
 */
private const val DEFAULT_SORT_ORDER = "priority DESC, last_updated_time DESC"

private const val KEY_LAST_SYNC_TIME_IN_APP = "inapp_last_sync_time"
private const val KEY_GLOBAL_DELAY_IN_APP = "in_app_global_delay"
private const val KEY_MINIMUM_SYNC_DELAY_IN_APP = "inapp_api_sync_delay"
private const val KEY_LAST_HTML_ASSETS_DELETE_TIME = "inapp_html_assets_delete_time"

private const val KEY_FREQUENCY_CAPPING_SETTINGS = "inapp_frequency_capping_settings"
private const val KEY_FREQUENCY_CAPPING_DEVICE_LEVEL_DATA =
    "inapp_frequency_capping_device_level_data"
private const val KEY_LAST_SESSION_FC_STATS = "inapp_frequency_capping_session_data"

private const val KEY_LAST_IN_APP_SHOWN_TIME = "inapp_last_in_app_shown_time"
private const val KEY_PUSH_PERMISSION_REQUEST_COUNT = "push_permission_request_count"

/**
 * [LocalRepository] over the instance's preferences and database (the core's [DataAccessor]);
 * every selection takes its values as arguments.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    private val tag = "${MODULE_TAG}LocalRepositoryImpl"
    private val preference = dataAccessor.preference
    private val dbAdapter = dataAccessor.dbAdapter
    private val marshaller = Marshaller(context, sdkInstance)

    override fun storeApiSyncInterval(syncInterval: Long) = preference.putLong(KEY_MINIMUM_SYNC_DELAY_IN_APP, syncInterval)

    override fun getApiSyncInterval(): Long = preference.getLong(KEY_MINIMUM_SYNC_DELAY_IN_APP, DEFAULT_API_SYNC_INTERVAL)

    override fun storeLastApiSyncTime(lastSyncTime: Long) = preference.putLong(KEY_LAST_SYNC_TIME_IN_APP, lastSyncTime)

    override fun getLastSyncTime(): Long = preference.getLong(KEY_LAST_SYNC_TIME_IN_APP, DEFAULT_LAST_SYNC_TIME)

    override fun storeGlobalDelay(globalDelay: Long) = preference.putLong(KEY_GLOBAL_DELAY_IN_APP, globalDelay)

    override fun getGlobalState(): InAppGlobalState = InAppGlobalState(
        preference.getLong(KEY_GLOBAL_DELAY_IN_APP, DEFAULT_GLOBAL_DELAY_IN_APP),
        preference.getLong(KEY_LAST_IN_APP_SHOWN_TIME, 0),
        currentSeconds()
    )

    /**
     * A campaign already stored keeps its row and its state (show count, last show, click); the
     * rest is replaced by what the server sent.
     */
    override fun addOrUpdateInApp(newCampaigns: List<CampaignEntity>) {
        for (campaign in newCampaigns) {
            val stored = getCampaignById(campaign.campaignId)
            if (stored == null) {
                dbAdapter.insert(TABLE_NAME_INAPP_V3, marshaller.campaignEntityToContentValues(campaign))
            } else {
                campaign.id = stored.id
                campaign.state = stored.state
                dbAdapter.update(TABLE_NAME_INAPP_V3, marshaller.campaignEntityToContentValues(campaign), byRowId(stored.id))
            }
        }
    }

    override fun deleteExpiredCampaigns() {
        val count = dbAdapter.delete(TABLE_NAME_INAPP_V3, WhereClause("deletion_time < ?", arrayOf(currentSeconds().toString())))
        sdkInstance.logger.log { "$tag deleteExpiredCampaigns() : deleted: $count" }
    }

    /**
     * Empties the in-app tables and forgets the stored sync, delay, asset, test and
     * frequency-capping state, so the next user starts from a fresh meta sync.
     */
    override fun clearData(dataClearRequestTriggerPoint: DataClearRequestTriggerPoint) {
        sdkInstance.logger.log { "$tag clearData() : trigger point: $dataClearRequestTriggerPoint" }
        listOf(TABLE_NAME_INAPP_V3, TABLE_NAME_INAPP_STATS, TABLE_NAME_TEST_INAPP_DATA_POINTS, TABLE_NAME_TEST_INAPP_BATCH_DATA)
            .forEach { dbAdapter.delete(it, null) }
        listOf(
            KEY_LAST_SYNC_TIME_IN_APP, KEY_GLOBAL_DELAY_IN_APP, KEY_MINIMUM_SYNC_DELAY_IN_APP, KEY_LAST_HTML_ASSETS_DELETE_TIME,
            KEY_FREQUENCY_CAPPING_SETTINGS, KEY_FREQUENCY_CAPPING_DEVICE_LEVEL_DATA, KEY_LAST_SESSION_FC_STATS,
            KEY_LAST_IN_APP_SHOWN_TIME, TEST_IN_APP_KEY_META
        ).forEach { preference.removeKey(it) }
    }

    override fun getGeneralCampaigns(): List<CampaignEntity> = campaigns(
        "type = ? AND status = ? AND template_type NOT IN (?, ?)",
        IN_APP_CAMPAIGN_TYPE_GENERAL, IN_APP_CAMPAIGN_STATUS_ACTIVE, IN_APP_TEMPLATE_TYPE_SELF_HANDLED, IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
    )

    override fun getSelfHandledCampaign(): List<CampaignEntity> = campaigns(
        "type = ? AND status = ? AND template_type = ?",
        IN_APP_CAMPAIGN_TYPE_GENERAL, IN_APP_CAMPAIGN_STATUS_ACTIVE, IN_APP_TEMPLATE_TYPE_SELF_HANDLED
    )

    override fun getTriggerCampaigns(): List<CampaignEntity> =
        campaigns("type = ? AND status = ?", IN_APP_CAMPAIGN_TYPE_SMART, IN_APP_CAMPAIGN_STATUS_ACTIVE)

    override fun getNonIntrusiveNudgeCampaigns(): List<CampaignEntity> = campaigns(
        "type = ? AND status = ? AND template_type = ?",
        IN_APP_CAMPAIGN_TYPE_GENERAL, IN_APP_CAMPAIGN_STATUS_ACTIVE, IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
    )

    override fun getSessionTriggeredCampaigns(): List<CampaignEntity> =
        campaigns("type = ? AND status = ?", IN_APP_CAMPAIGN_TYPE_SESSION, IN_APP_CAMPAIGN_STATUS_ACTIVE)

    override fun getAllActiveCampaigns(): List<CampaignEntity> = campaigns("status = ?", IN_APP_CAMPAIGN_STATUS_ACTIVE)

    override fun getAllCampaigns(): List<CampaignEntity> = campaigns(null)

    override fun getCampaignById(campaignId: String): CampaignEntity? =
        campaigns("campaign_id = ?", campaignId).firstOrNull()

    /**
     * The default query params of every request: the app, the module version, the platform and
     * the core's id of the current user.
     */
    override fun baseRequest(): BaseRequest = BaseRequest(
        sdkInstance.initConfig.appId,
        DefaultParams()
            .putString("app_id", sdkInstance.initConfig.appId)
            .putString("inapp_ver", INAPP_VERSION)
            .putString("os", "ANDROID")
            .putString("unique_id", CoreInternalHelper.getCurrentUserId(context, sdkInstance))
    )

    override fun getQueryParams(): JsonObjectBuilder = JsonObjectBuilder().apply {
        val params = baseRequest().defaultParams.build()
        params.keys().forEach { putString(it, params.optString(it)) }
    }

    override fun updateCampaignState(state: CampaignState, campaignId: String): Int =
        dbAdapter.update(TABLE_NAME_INAPP_V3, marshaller.campaignStateToContentValues(state), byCampaignId(campaignId))

    override fun updateCampaignStatus(campaignId: String, status: String): Int =
        dbAdapter.update(TABLE_NAME_INAPP_V3, marshaller.campaignStatusToContentValues(status), byCampaignId(campaignId))

    override fun updateLastShowTime(time: Long) = preference.putLong(KEY_LAST_IN_APP_SHOWN_TIME, time)

    override fun deleteCampaignById(campaignId: String): Int = dbAdapter.delete(TABLE_NAME_INAPP_V3, byCampaignId(campaignId))

    override fun getStats(batchSize: Int): List<StatModel> =
        rows(TABLE_NAME_INAPP_STATS, QueryParams(PROJECTION_INAPP_STATS, null, orderBy = "_id ASC", limit = batchSize)) {
            marshaller.statFromCursor(it)
        }

    override fun deleteStatById(stat: StatModel): Int = dbAdapter.delete(TABLE_NAME_INAPP_STATS, byRowId(stat._id))

    override fun writeStats(statModel: StatModel): Long =
        dbAdapter.insert(TABLE_NAME_INAPP_STATS, marshaller.statToContentValues(statModel))

    override fun storeHtmlAssetsDeleteTime(deleteTime: Long) = preference.putLong(KEY_LAST_HTML_ASSETS_DELETE_TIME, deleteTime)

    override fun getLastHtmlAssetsDeleteTime(): Long = preference.getLong(KEY_LAST_HTML_ASSETS_DELETE_TIME, 0)

    override fun getPushPermissionRequestCount(): Int = preference.getInt(KEY_PUSH_PERMISSION_REQUEST_COUNT, 0)

    override fun getTestInAppDataPoints(batchSize: Int): List<TestInAppEventEntity> = rows(
        TABLE_NAME_TEST_INAPP_DATA_POINTS,
        QueryParams(PROJECTION_TEST_INAPP_DATA_POINTS, null, orderBy = "gtime ASC", limit = batchSize)
    ) { marshaller.testInAppDataPointFromCursor(it) }

    override fun addTestInAppEvent(event: TestInAppEventEntity): Long =
        dbAdapter.insert(TABLE_NAME_TEST_INAPP_DATA_POINTS, marshaller.testInAppEventToContentValues(event))

    override fun deleteTestInAppEvents(dataPoints: List<TestInAppEventEntity>): Long =
        dataPoints.sumOf { dbAdapter.delete(TABLE_NAME_TEST_INAPP_DATA_POINTS, byRowId(it._id)).coerceAtLeast(0).toLong() }

    override fun deleteTestInAppBatchData(batchEntity: TestInAppBatchEntity): Int =
        dbAdapter.delete(TABLE_NAME_TEST_INAPP_BATCH_DATA, byRowId(batchEntity._id))

    override fun writeBatch(batchEntity: TestInAppBatchEntity): Long =
        dbAdapter.insert(TABLE_NAME_TEST_INAPP_BATCH_DATA, marshaller.testInAppBatchToContentValues(batchEntity))

    override fun getBatchedData(batchSize: Int): List<TestInAppBatchEntity> = rows(
        TABLE_NAME_TEST_INAPP_BATCH_DATA,
        QueryParams(PROJECTION_TEST_INAPP_BATCH_DATA, null, orderBy = "_id ASC", limit = batchSize)
    ) { marshaller.batchDataFromCursor(it) }

    override fun storeTestInAppMeta(testInAppMeta: String) = preference.putString(TEST_IN_APP_KEY_META, testInAppMeta)

    override fun clearTestInAppMeta() = preference.removeKey(TEST_IN_APP_KEY_META)

    override fun getTestInAppMeta(): String? = preference.getString(TEST_IN_APP_KEY_META, null)

    /**
     * Forgets the session's meta and the events and batches it had not sent.
     */
    override fun clearTestInAppSession() {
        clearTestInAppMeta()
        dbAdapter.delete(TABLE_NAME_TEST_INAPP_DATA_POINTS, null)
        dbAdapter.delete(TABLE_NAME_TEST_INAPP_BATCH_DATA, null)
    }

    override fun storeFrequencyCappingSettings(settings: FrequencyCapSettings) =
        putJson(KEY_FREQUENCY_CAPPING_SETTINGS, FrequencyCapSettings.serializer(), settings)

    override fun getFrequencyCappingSettings(): FrequencyCapSettings? =
        getJson(KEY_FREQUENCY_CAPPING_SETTINGS, FrequencyCapSettings.serializer())

    override fun clearFrequencyCappingSettings() = preference.removeKey(KEY_FREQUENCY_CAPPING_SETTINGS)

    override fun storeFrequencyCappingDeviceLevelData(frequencyData: DeviceLevelFrequencyData?) {
        if (frequencyData == null) preference.removeKey(KEY_FREQUENCY_CAPPING_DEVICE_LEVEL_DATA)
        else putJson(KEY_FREQUENCY_CAPPING_DEVICE_LEVEL_DATA, DeviceLevelFrequencyData.serializer(), frequencyData)
    }

    override fun fetchStoredFrequencyCappingDeviceLevelData(): DeviceLevelFrequencyData? =
        getJson(KEY_FREQUENCY_CAPPING_DEVICE_LEVEL_DATA, DeviceLevelFrequencyData.serializer())

    override fun storeSessionFrequencyCappingStats(frequencyData: FrequencyData) =
        putJson(KEY_LAST_SESSION_FC_STATS, FrequencyData.serializer(), frequencyData)

    override fun getStoredSessionFrequencyCappingStats(): FrequencyData? =
        getJson(KEY_LAST_SESSION_FC_STATS, FrequencyData.serializer())

    override fun clearSessionFrequencyCappingStats() = preference.removeKey(KEY_LAST_SESSION_FC_STATS)

    private fun <T> putJson(key: String, serializer: KSerializer<T>, value: T) =
        preference.putString(key, defaultJsonSerializer.encodeToString(serializer, value))

    private fun <T> getJson(key: String, serializer: KSerializer<T>): T? {
        val json = preference.getString(key, null) ?: return null
        return try {
            defaultJsonSerializer.decodeFromString(serializer, json)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getJson() : cannot read $key" }
            null
        }
    }

    private fun campaigns(selection: String?, vararg args: String): List<CampaignEntity> = rows(
        TABLE_NAME_INAPP_V3,
        QueryParams(PROJECTION_INAPP_V3, selection?.let { WhereClause(it, arrayOf(*args)) }, orderBy = DEFAULT_SORT_ORDER)
    ) { marshaller.entityFromCursor(it) }

    /**
     * Maps every row of the query; a row that cannot be read is logged and skipped.
     */
    private fun <T> rows(table: String, queryParams: QueryParams, map: (Cursor) -> T): List<T> {
        val result = mutableListOf<T>()
        dbAdapter.query(table, queryParams)?.use { cursor ->
            while (cursor.moveToNext()) {
                try {
                    result.add(map(cursor))
                } catch (t: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag rows() : skipped a row of $table" }
                }
            }
        }
        return result
    }

    private fun byCampaignId(campaignId: String) = WhereClause("campaign_id = ?", arrayOf(campaignId))

    private fun byRowId(id: Long) = WhereClause("_id = ?", arrayOf(id.toString()))
}
