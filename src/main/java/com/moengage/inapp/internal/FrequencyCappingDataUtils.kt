package com.moengage.inapp.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.model.enums.UserFrequencyCappingActivitySyncType
import com.moengage.inapp.internal.model.frequencycapping.BaseFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType
import com.moengage.inapp.internal.model.frequencycapping.plus
import com.moengage.inapp.internal.work.UserActivityFrequencyDataSyncWork
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "InApp_10.3.0_FrequencyCappingDataUtils"

private val updateAndSyncDeviceLevelFrequencyDataLock = Any()

internal fun storeDeviceLevelFrequencyDataOnPayloadFetch(
    context: Context,
    sdkInstance: SdkInstance,
    payload: JsonObject,
    templateFetchTime: Long,
) {
    try {
        // A missing or empty "frequency_data" keeps the stored data untouched.
        val frequencyData = payload[FREQUENCY_CAPPING_FREQUENCY_DATA]?.jsonObject
        if (frequencyData.isNullOrEmpty()) {
            return
        }

        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

        // With frequency capping disabled, payload data is not stored.
        val frequencyCappingSettings = repository.getFrequencyCappingSettings() ?: return

        // check isOlderThan last fetch

        val lastUpdatedData = repository.fetchStoredFrequencyCappingDeviceLevelData()
        sdkInstance.logger.log {
            "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): templateFetchTime:$templateFetchTime lastUpdatedData: $lastUpdatedData"
        }
        // A payload fetched before the last stored update is ignored so it cannot overwrite newer
        // local counts. Equal timestamps still update.
        if (lastUpdatedData != null && lastUpdatedData.lastUpdateTime > templateFetchTime) {
            sdkInstance.logger.log {
                "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): frequency data is outdated. Not updating"
            }
            return
        }

        val updatedData = updateDeviceLevelFrequencyDataOnPayloadFetch(
            context,
            sdkInstance,
            lastUpdatedData,
            defaultJsonSerializer.decodeFromJsonElement(
                MapSerializer(
                    String.serializer(),
                    MapSerializer(String.serializer(), FrequencyData.serializer()),
                ),
                frequencyData,
            ),
        )

        sdkInstance.logger.log {
            "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): updatedData $updatedData"
        }

        // The stored lastUpdateTime becomes the template fetch time, not the current time, so
        // later payload fetches are compared against it.
        repository.storeFrequencyCappingDeviceLevelData(
            DeviceLevelFrequencyData(
                templateFetchTime,
                updatedData,
            ),
        )
    } catch (t: Throwable) {
        // Failures are logged and not rethrown, so a bad payload doesn't break the fetch flow.
        sdkInstance.logger.log(
            LogLevel.ERROR,
            t,
        ) { "$TAG storeDeviceLevelFrequencyDataOnPayloadFetch(): " }
    }
}

internal fun getFrequencyDataStats(
    context: Context,
    sdkInstance: SdkInstance,
): Map<FrequencyDataStatsType, FrequencyData> {
    val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    val deviceLevelFrequencyData = repository.fetchStoredFrequencyCappingDeviceLevelData()
    val sessionFcStats = repository.getStoredSessionFrequencyCappingStats() ?: FrequencyData()
    return getFrequencyDataStats(deviceLevelFrequencyData, sessionFcStats)
}

/**
 * This function aggregates frequency capping data
 *
 * @param deviceLevelFrequencyData The device-level frequency capping data
 * @param sessionFcStats The session-level frequency capping stats
 */
internal fun getFrequencyDataStats(
    deviceLevelFrequencyData: DeviceLevelFrequencyData?,
    sessionFcStats: FrequencyData,
): Map<FrequencyDataStatsType, FrequencyData> {
    if (deviceLevelFrequencyData == null || deviceLevelFrequencyData.deviceFrequency.isEmpty()) {
        Logger.print {
            "$TAG getFrequencyDataStats(): Device level frequency data is null"
        }
        // With no device data, even session stats are returned empty.
        return FrequencyDataStatsType.entries.associateWith { FrequencyData() }
    }

    val aggregatedData = mutableMapOf<FrequencyDataStatsType, FrequencyData>()
    // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale and time
    // zone must match getDateInFCFormat, which wrote the keys.
    val dateFormat = SimpleDateFormat(FC_DATE_FORMAT_PATTERN, Locale.getDefault())
    val currentDate = Date(currentMillis()) // Current system date

    // Aggregate data across all users
    val frequencyData = deviceLevelFrequencyData.deviceFrequency.flatMap { entry ->
        entry.value.entries
    }

    frequencyData.forEach {
        val dateKey = it.key
        val freqData = it.value

        when (dateKey) {
            FC_LAST_HOUR -> {
                val currentData = aggregatedData[FrequencyDataStatsType.LAST_HOUR] ?: FrequencyData()
                aggregatedData[FrequencyDataStatsType.LAST_HOUR] = currentData + freqData
            }

            else -> {
                // Keys that are neither "LH" nor parseable with FC_DATE_FORMAT_PATTERN are
                // silently left out of the stats.
                val date = runCatching { dateFormat.parse(dateKey) }.getOrNull()
                if (date != null) {
                    val diffInDays = getDaysBetween(date, currentDate)
                    if (diffInDays in 0..6) {
                        // Day buckets are picked by enum position: the entry at position n of
                        // FrequencyDataStatsType.entries receives counts from n days ago (0 =
                        // today, up to 6). Reordering the enum entries moves data into different
                        // stats types.
                        val dayKey = FrequencyDataStatsType.entries.getOrNull(diffInDays)
                        if (dayKey != null) {
                            val currentData = aggregatedData[dayKey] ?: FrequencyData()
                            aggregatedData[dayKey] = currentData + freqData
                        }
                    }
                }
            }
        }
    }
    // Set after the loop so session stats replace anything the date loop put under this key.
    aggregatedData[FrequencyDataStatsType.LAST_SESSION] = sessionFcStats
    // Every stats type is always present in the result, empty when there was no data.
    FrequencyDataStatsType.entries.forEach { entry ->
        if (entry !in aggregatedData) {
            aggregatedData[entry] = FrequencyData()
        }
    }
    return aggregatedData.toMap()
}

/**
 * One process-wide lock, shared by all SDK instances, serialises the read-modify-write of the
 * stored device data so concurrent updates don't lose counts.
 */
internal fun updateAndSyncDeviceLevelFrequencyData(
    context: Context,
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    updatedTime: Long,
) = synchronized(updateAndSyncDeviceLevelFrequencyDataLock) {
    val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    // Without settings, neither device nor session stats are updated and no sync is scheduled.
    if (repository.getFrequencyCappingSettings() == null) {
        sdkInstance.logger.log {
            "$TAG updateAndSyncDeviceLevelFrequencyData(): Frequency capping settings not enabled, aborting update"
        }
        return
    }

    val lastUpdatedData = repository.fetchStoredFrequencyCappingDeviceLevelData()
    sdkInstance.logger.log {
        "$TAG updateAndSyncDeviceLevelFrequencyData(): $frequencyData lastUpdatedData:$lastUpdatedData"
    }

    val data = updateDeviceLevelFrequencyData(
        sdkInstance,
        frequencyData,
        lastUpdatedData,
        CoreInternalHelper.getCurrentUserId(context, sdkInstance),
        getDateInFCFormat(),
        updatedTime,
    )
    // data is null only when the update threw. Device data then stays as it was, but session stats
    // are still updated and a sync is still scheduled.
    if (data != null) {
        sdkInstance.logger.log {
            "$TAG updateAndSyncDeviceLevelFrequencyData(): updating device level fc stats: $data"
        }
        repository.storeFrequencyCappingDeviceLevelData(data)
    }

    // also update session data
    val patchedSessionData = updateSessionFrequencyCappingData(
        repository.getStoredSessionFrequencyCappingStats() ?: FrequencyData(),
        frequencyData,
    )
    repository.storeSessionFrequencyCappingStats(patchedSessionData)
    // proceed to schedule sync
    syncDeviceLevelFrequencyData(context, sdkInstance, UserFrequencyCappingActivitySyncType.SCHEDULED)
}

/**
 * Session counters accumulate through FrequencyData's plus operator.
 */
internal fun updateSessionFrequencyCappingData(
    sessionFCStats: FrequencyData,
    frequencyData: FrequencyData,
) = sessionFCStats + frequencyData

/**
 * Updates the device-level frequency capping data, or initializes it when none exists.
 *
 * @param sdkInstance An instance of the SdkInstance.
 * @param frequencyData FrequencyData data being updated.
 * @param lastUpdatedData The current FrequencyData or `null` if no data exists.
 * @param deviceId The current deviceId.
 * @param date The current date.
 * @param updatedTime Timestamp of the last update.
 * @return Updated [DeviceLevelFrequencyData].
 */
internal fun updateDeviceLevelFrequencyData(
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    lastUpdatedData: DeviceLevelFrequencyData?,
    deviceId: String,
    date: String,
    updatedTime: Long,
): DeviceLevelFrequencyData? {
    sdkInstance.logger.log {
        "$TAG updateDeviceLevelFrequencyData(): $frequencyData"
    }

    // Any failure is logged and turned into null instead of propagating.
    return try {
        val updatedDeviceLevelFrequencyData: DeviceLevelFrequencyData

        if (lastUpdatedData != null) {
            val currentDeviceFrequency = lastUpdatedData.deviceFrequency.toMutableMap()
            val userFrequency =
                currentDeviceFrequency[deviceId]?.toMutableMap() ?: mutableMapOf()

            // Every update increments both the "LH" entry and today's date entry by the same
            // amount. Nothing here ages or clears "LH".
            userFrequency[FC_LAST_HOUR] = (userFrequency[FC_LAST_HOUR]?.let { it + frequencyData } ?: frequencyData)
            userFrequency[date] = (
                userFrequency[date]?.let { it + frequencyData } ?: frequencyData
            )

            currentDeviceFrequency[deviceId] = userFrequency.toMap()

            // copy keeps any other fields of the stored data.
            updatedDeviceLevelFrequencyData = lastUpdatedData.copy(
                deviceFrequency = currentDeviceFrequency,
                lastUpdateTime = updatedTime,
            )
        } else {
            val currentDeviceFrequency = mutableMapOf<String, Map<String, FrequencyData>>()
            // On first use, "LH" and today's key start with the same counts.
            currentDeviceFrequency[deviceId] = mutableMapOf(FC_LAST_HOUR to frequencyData, date to frequencyData)
            // create device level data and update
            updatedDeviceLevelFrequencyData = DeviceLevelFrequencyData(
                updatedTime,
                currentDeviceFrequency.toMap(),
            )
        }

        sdkInstance.logger.log {
            "$TAG updateDeviceLevelFrequencyData(): updatedDeviceLevelFrequencyData: $updatedDeviceLevelFrequencyData"
        }

        updatedDeviceLevelFrequencyData
    } catch (e: Throwable) {
        sdkInstance.logger.log(
            LogLevel.ERROR,
            e,
        ) { "$TAG updateDeviceLevelFrequencyData(): " }
        null
    }
}

/**
 * This method syncs the frequency capping statistics. Fetches the current user's activity frequency data, checks if it needs
 * to be synced, and then either triggers an immediate sync or schedules a sync via WorkManager based on the user activity sync type.
 *
 * @param context The application context.
 * @param sdkInstance The SDK instance for logging and other operations.
 * @param syncType The type of sync required for frequency capping activity, can be ON_LOGOUT or SCHEDULED.
 */
internal fun syncDeviceLevelFrequencyData(
    context: Context,
    sdkInstance: SdkInstance,
    syncType: UserFrequencyCappingActivitySyncType,
) {
    try {
        sdkInstance.logger.log {
            "$TAG syncDeviceLevelFrequencyData() : syncType: $syncType"
        }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        if (repository.getFrequencyCappingSettings() == null) {
            sdkInstance.logger.log { "$TAG syncDeviceLevelFrequencyData(): Frequency capping settings disabled" }
            return
        }
        // Only the current user's data is sent.
        val frequencyDataJson = toCurrentUserFrequencyDataAsJson(
            context,
            sdkInstance,
            repository.fetchStoredFrequencyCappingDeviceLevelData(),
        )

        if (!shouldSyncFrequencyCappingData(frequencyDataJson)) {
            sdkInstance.logger.log {
                "$TAG syncDeviceLevelFrequencyData(): Frequency capping settings disabled or no data to sync, aborting sync"
            }
            return
        }

        when (syncType) {
            UserFrequencyCappingActivitySyncType.ON_LOGOUT -> {
                val workTag = sdkInstance.instanceMeta.instanceId + USER_ACTIVITY_FC_SYNC_WORK_TAG_SUFFIX
                val workManager = WorkManager.getInstance(context)
                // Blocks the calling thread until WorkManager answers. Only the first work with
                // this tag is checked.
                val workInfo = workManager.getWorkInfosByTag(workTag).get().firstOrNull()
                // if a work is pending, sync the data now and cancel the work
                if (workInfo?.state == WorkInfo.State.ENQUEUED) {
                    sdkInstance.logger.log { "$TAG syncDeviceLevelFrequencyData(): cancelling the pending work and triggering immediate sync " }
                    // Cancelled before syncing so the same counts are not also sent by the queued
                    // worker.
                    workManager.cancelAllWorkByTag(workTag)
                    // sync the data,
                    repository.syncDeviceLevelFrequencyData(context, frequencyDataJson)
                } else {
                    // no pending work
                    sdkInstance.logger.log { "$TAG syncDeviceLevelFrequencyData(): no pending data to sync" }
                }
            }

            UserFrequencyCappingActivitySyncType.SCHEDULED -> {
                // schedule the work with 5 sec delay, that can be triggered if user
                // opts out or logout before it gets delivered
                scheduleUserActivityFrequencyDataSyncWork(context, sdkInstance)
            }
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(
            LogLevel.ERROR,
            e,
        ) { "$TAG syncDeviceLevelFrequencyData(): " }
    }
}

/**
 * This method schedules a one-time work request using WorkManager to sync user activity frequency data.
 * The work request includes the SDK instance ID and targets the UserActivityFrequencyDataSyncWork class.
 *
 * This background work will perform the actual syncing of user activity frequency data.
 *
 * @param context The application context.
 * @param sdkInstance The SDK instance for identifying the instance.
 */
private fun scheduleUserActivityFrequencyDataSyncWork(
    context: Context,
    sdkInstance: SdkInstance,
) {
    val data = Data.Builder()
        .putString("moe_app_id", sdkInstance.instanceMeta.instanceId)
        .build()

    // Used both as the tag and as the unique work name. It must match the tag built in the logout
    // branch of syncDeviceLevelFrequencyData, or pending work is not found there.
    val workTag = sdkInstance.instanceMeta.instanceId + USER_ACTIVITY_FC_SYNC_WORK_TAG_SUFFIX
    val frequencyDataSyncRequest = OneTimeWorkRequest.Builder(UserActivityFrequencyDataSyncWork::class.java)
        .addTag(workTag)
        .setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        )
        .setInitialDelay(5, TimeUnit.SECONDS)
        .setInputData(data)
        .build()
    // With KEEP, an already pending work stays, so updates within the delay collapse into one sync
    // and the delay is not restarted.
    WorkManager.getInstance(context).enqueueUniqueWork(
        workTag,
        ExistingWorkPolicy.KEEP,
        frequencyDataSyncRequest,
    )
}

@VisibleForTesting
internal fun getDateInFCFormat(): String {
    // Uses device time in the default time zone. The keys written here are parsed back with the
    // same pattern when aggregating.
    val dateFormat = SimpleDateFormat(FC_DATE_FORMAT_PATTERN, Locale.getDefault())
    return dateFormat.format(Date())
}

internal fun toCurrentUserFrequencyDataAsJson(
    context: Context,
    sdkInstance: SdkInstance,
    storedData: DeviceLevelFrequencyData?,
): JsonObject {
    if (storedData == null) {
        sdkInstance.logger.log {
            "$TAG fetchCurrentUserFrequencyDataAsJson() : No stored frequency capping data found. Returning empty payload."
        }
        // An empty object makes shouldSyncFrequencyCappingData return false, so nothing is synced.
        return JsonObject(emptyMap())
    }
// Get current user activity
    val userId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    val userActivity = storedData.deviceFrequency[userId]
    sdkInstance.logger.log { "$TAG fetchCurrentUserFrequencyDataAsJson(): storedData: $storedData" }
    if (userActivity == null) {
        sdkInstance.logger.log {
            "$TAG fetchCurrentUserFrequencyDataAsJson(): Frequency capping data located, but no activity found for userId: ${userId}"
        }
        return JsonObject(emptyMap())
    }
    // convert hashmap to jsonobject
    val format = Json {
        prettyPrint = true
        // Zero and default counters are still written, so the server gets every field.
        encodeDefaults = true
    }
    // A map encodes to a JSON object, so this cast holds.
    val deviceFrequency = format.encodeToJsonElement<Map<String, FrequencyData>>(userActivity) as JsonObject
    val jsonObject = JsonObject(mapOf(userId to deviceFrequency))

    sdkInstance.logger.log { "$TAG fetchCurrentUserFrequencyDataAsJson(): $jsonObject \n $userActivity" }

    return jsonObject
}

/**
 * Checks whether the frequency capping data should be synced based on the current date and stored frequency data.
 *
 * This function inspects the frequency data in `frequencyDataJson` for the current date in the format specified by FC_DATE_FORMAT_PATTERN.
 * It also accounts for the "LH" (Last Hour) data entry.
 * The sync decision is made by inspecting the counters within the matching date entries.
 * It checks if any of these counters contain a value greater than 0 for either the "LH" (Last Hour) entry or the current date entry.
 * If any counter has a value greater than 0 for either entry, the function returns `true`, indicating that there is data to sync.
 *
 * @param frequencyDataJson The current stored frequency data.
 * @return Returns `true` if there is data to be synced, `false` otherwise.
 */
internal fun shouldSyncFrequencyCappingData(frequencyDataJson: JsonObject): Boolean {
    val currentDate = getDateInFCFormat()
    // Only the first user entry is checked. toCurrentUserFrequencyDataAsJson yields at most one,
    // and an empty object gives false.
    return frequencyDataJson.values.firstOrNull()?.jsonObject?.filterKeys {
        it == FC_LAST_HOUR || it == currentDate
    }?.values?.takeIf { it.isNotEmpty() }?.any { dateData ->
        dateData.jsonObject.any {
            (
                it.value.jsonPrimitive.intOrNull
                    ?: 0
            ) > 0
        }
    } ?: false
}

internal fun resetSessionFrequencyCappingStats(
    sdkInstance: SdkInstance,
    currentDeviceFcData: Map<String, FrequencyData>,
    fcSettings: FrequencyCapSettings,
): Map<String, FrequencyData> {
    sdkInstance.logger.log {
        "$TAG resetSessionFrequencyCappingStats(): currentDeviceFcData: $currentDeviceFcData, fcSettings: $fcSettings"
    }

    val today = getDateInFCFormat()
    // Only "LH" and today's entry lose session-scoped counters. Older dates are returned
    // unchanged.
    val updatedDeviceFcData = currentDeviceFcData.mapValues { (dateKey, frequencyData) ->
        // Only process LH and today's date, leave other dates unchanged
        when (dateKey) {
            FC_LAST_HOUR, today -> frequencyData.copy(
                allCampaigns = frequencyData.allCampaigns.resetIfSession(fcSettings.allCampaigns),
                sessionStart = frequencyData.sessionStart.resetIfSession(fcSettings.sessionStart),
                screenLoad = frequencyData.screenLoad.resetIfSession(fcSettings.screenLoad),
                customEvent = frequencyData.customEvent.resetIfSession(fcSettings.customEvent),
                allTags = frequencyData.allTags.resetIfSession(fcSettings.allTags),
                anyTags = frequencyData.anyTags.resetIfSession(fcSettings.anyTags),
            )

            else -> frequencyData
        }
    }

    sdkInstance.logger.log {
        "$TAG resetSessionFrequencyCappingStats(): updatedDeviceFcData: $updatedDeviceFcData"
    }

    return updatedDeviceFcData
}

internal fun updateDeviceLevelFrequencyDataOnPayloadFetch(
    context: Context,
    sdkInstance: SdkInstance,
    storedDeviceLevelData: DeviceLevelFrequencyData?,
    deviceDataFromPayload: Map<String, Map<String, FrequencyData>>,
): Map<String, Map<String, FrequencyData>> {
    sdkInstance.logger.log {
        "$TAG updateDeviceLevelFrequencyDataOnPayloadFetch(): deviceDataFromPayload: $deviceDataFromPayload currentDeviceFcData: $storedDeviceLevelData"
    }
    val currentDeviceId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    // Check if the device ID exists in the current device with frequency data
    val updatedDeviceFcData = storedDeviceLevelData?.deviceFrequency?.get(currentDeviceId)
        ?: return deviceDataFromPayload

    sdkInstance.logger.log {
        "$TAG updateDeviceLevelFrequencyDataOnPayloadFetch(): updatedDeviceFcData for $currentDeviceId: $updatedDeviceFcData"
    }

    val updatedPayloadData = deviceDataFromPayload.toMutableMap()
    updatedPayloadData[currentDeviceId] = updatedDeviceFcData

    return updatedPayloadData.toMap()
}

// A missing rule or a session based rule resets the count to 0
private fun Int.resetIfSession(rule: BaseFrequencyCapRule?): Int {
    // A counter with no matching rule is reset as well, not kept.
    if (rule == null) return 0
    return if (rule.unit == com.moengage.inapp.internal.model.frequencycapping.TimeUnit.SESSION) 0 else this
}

private fun getDaysBetween(startDate: Date, endDate: Date): Int {
    // Ignore time by setting both dates to midnight (begin of the day)
    val startCal = Calendar.getInstance().apply {
        time = startDate
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val endCal = Calendar.getInstance().apply {
        time = endDate
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // Calculate the difference in milliseconds
    val diffInMillis = endCal.timeInMillis - startCal.timeInMillis

    // Convert milliseconds to days (can be negative), rounded: a day across a daylight saving
    // change is 23 or 25 hours long
    return Math.round(diffInMillis / (24 * 60 * 60 * 1000.0)).toInt()
}

/**
 * Day, month and two-digit year. Formatting and parsing both use it, so changing it makes
 * previously stored date keys unreadable.
 */
private const val FC_DATE_FORMAT_PATTERN = "ddMMyy"
