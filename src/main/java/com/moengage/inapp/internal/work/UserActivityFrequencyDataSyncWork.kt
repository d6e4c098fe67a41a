/*
 * Uploads this device's stored frequency capping counts for one SDK instance as a WorkManager job.
 * doWork reads the app id from the input data, resolves the SDK instance and its in-app
 * repository, and returns early if capping settings are absent. It then builds a JSON payload from
 * the stored device-level data and syncs it only when shouldSyncFrequencyCappingData accepts it.
 * Every exit path, including a thrown error, returns Result.success(), so WorkManager never
 * retries this job.
 */
package com.moengage.inapp.internal.work

import android.content.Context
import androidx.annotation.Keep
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.shouldSyncFrequencyCappingData
import com.moengage.inapp.internal.toCurrentUserFrequencyDataAsJson

/**
 * Syncs user activity(Frequency counts) to MoEngage server
 */
@Keep
internal class UserActivityFrequencyDataSyncWork(context: Context, private val parameters: WorkerParameters) :
    Worker(context, parameters) {

    private val tag = "InApp_10.3.0_UserActivityFrequencyDataSyncWork"

    override fun doWork(): Result {
        return try {
            Logger.print { "$tag doWork() : will sync frequency capping user activity data" }
            // The enqueuing code must put the app id under this key, or the job aborts.
            val instanceId = parameters.inputData.getString("moe_app_id") // fetch App id

            val sdkInstance = if (instanceId != null) {
                SdkInstanceManager.getInstanceForAppId(instanceId)
            } else {
                Logger.print(Logger.ERROR) { "$tag doWork() : Cannot sync, instance id not found, aborting" }
                // This return leaves doWork directly from inside the if-else expression.
                return Result.success()
            }
            // This is reached when the id is present but no SDK instance is registered for it.
            if (sdkInstance == null) {
                Logger.print(Logger.ERROR) { "$tag doWork() : Cannot sync, instance $instanceId not initialised, aborting" }
                return Result.success()
            }

            val repository = InAppInstanceProvider.getRepositoryForInstance(applicationContext, sdkInstance)
            // Null settings mean capping is off, so nothing is read or sent.
            if (repository.getFrequencyCappingSettings() == null) {
                sdkInstance.logger.log { "$tag doWork(): Frequency capping settings disabled" }
                return Result.success()
            }
            val userActivityData = toCurrentUserFrequencyDataAsJson(
                applicationContext,
                sdkInstance,
                repository.fetchStoredFrequencyCappingDeviceLevelData()
            )
            // This skips the network call when the helper rejects the payload.
            if (!shouldSyncFrequencyCappingData(userActivityData)) {
                sdkInstance.logger.log { "$tag doWork(): Frequency capping settings disabled or no data to sync, aborting sync" }
                return Result.success()
            }
            repository.syncDeviceLevelFrequencyData(applicationContext, userActivityData)
            sdkInstance.logger.log { "$tag doWork(): Sync completed successfully." }
            Result.success()
        } catch (t: Throwable) {
            Logger.print(Logger.ERROR, t) { "$tag doWork(): " }
            return Result.success()
        }
    }
}
