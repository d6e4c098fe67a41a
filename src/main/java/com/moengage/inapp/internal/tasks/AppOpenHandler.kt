/*
 * Runs the in-app work done on each app open. It clears cached HTML assets for HTML-type campaigns
 * at most once per interval, then starts test in-app session handling and an APP_OPEN metadata
 * sync. All three steps use the shared instance repository and controller. A last-delete timestamp
 * kept in the repository decides whether the purge runs. Any throwable is caught and logged, so a
 * failed purge also skips the session and sync steps.
 */
package com.moengage.inapp.internal.tasks

import android.content.Context
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.internal.repository.PayloadMapper

internal class AppOpenHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    private val tag = "${MODULE_TAG}AppOpenHandler"

    private val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    fun onAppOpen() {
        try {
            sdkInstance.logger.log(message = { "$tag onAppOpen() : Processing app open" })

            val currentTime = currentSeconds()
            if (shouldClearHtmlAssets(currentTime)) {
                clearHtmlAssetsCache()
                // The time is saved only after deletion returns, so a delete that throws keeps the
                // old timestamp and the purge is retried on the next open.
                repository.storeHtmlAssetsDeleteTime(currentTime)
            }

            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .handleTestInAppSession(context)
            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .syncInAppMeta(context, SyncType.APP_OPEN)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(priority = Logger.ERROR, throwable = throwable) {
                "$tag onAppOpen() : "
            }
        }
    }

    private fun clearHtmlAssetsCache() {
        sdkInstance.logger.log { "$tag clearHtmlAssetsCache() : clearing html assets" }
        val campaigns = PayloadMapper().entityToCampaign(repository.getAllCampaigns())
            .filter { it.campaignMeta.inAppType == InAppType.HTML }
        // Converting to a set passes each campaign id to the file manager once, even if it appears
        // more than once.
        val campaignIds = campaigns.map { it.campaignMeta.campaignId }.toSet()
        InAppFileManager(context, sdkInstance).deleteHtmlAssetsForCampaignIds(campaignIds)
    }

    /**
     * Times are in seconds and the check is strict: with a last delete at 1000, a current time of
     * 1900 gives false and 1901 gives true.
     */
    private fun shouldClearHtmlAssets(currentTime: Long): Boolean {
        // delete every 15 mins
        return repository.getLastHtmlAssetsDeleteTime() + 900 < currentTime
    }
}
