/*
 * Writes the in-app stats to storage and then uploads them through the repository, but only when
 * the in-app module is enabled. Exceptions are caught and logged.
 */
package com.moengage.inapp.internal.tasks

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.InAppDelegator
import com.moengage.inapp.internal.Injection
import com.moengage.inapp.internal.isModuleEnabled

/**
 * This class is responsible for uploading the stats stored in file
 */
internal class UploadStats(private val context: Context) {
    private val tag = "InApp_5.2.1_UploadStats"

    internal fun upload() {
        try {
            val repository = Injection.getRepository(context, SdkConfig.getConfig())
            // When the module is disabled, nothing is written or uploaded, although the repository
            // has already been obtained.
            if (!context.isModuleEnabled) {
                return
            }
            // The stats logger writes to storage before the repository upload starts.
            InAppDelegator.getStatsLoggerForInstance().writeStatsToStorage(context, SdkConfig.getConfig())
            repository.uploadStats()
        } catch (exception: Exception) {
            Logger.e("$tag upload() : ", exception)
        }
    }
}
