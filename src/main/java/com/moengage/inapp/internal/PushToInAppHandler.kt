/*
 * Shows the in-app campaign that a clicked push carries. A test campaign starts a test in-app
 * session and is fetched from the test endpoint; any other campaign is looked up among the stored
 * campaigns and shown directly. The push's time delay, in seconds, postpones the display.
 */
package com.moengage.inapp.internal

import android.content.Context
import android.os.Bundle
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.testinapp.TestInAppCampaignData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class PushToInAppHandler(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}PushToInAppHandler"

    fun shownInApp(context: Context, pushPayload: Bundle) {
        try {
            val campaignId = pushPayload.getString(PUSH_ATTR_CAMPAIGN_ID)
            if (campaignId.isNullOrBlank()) {
                sdkInstance.logger.log { "$tag shownInApp() : No in-app campaign in the push payload" }
                return
            }
            val campaignData = TestInAppCampaignData(
                campaignId,
                pushPayload.getValue(PUSH_ATTR_IS_TEST_CAMPAIGN).toBoolean(),
                pushPayload.getValue(PUSH_ATTR_TRIGGER_DELAY)?.toLongOrNull() ?: 0L,
                pushPayload.getValue(TEST_IN_APP_KEY_VERSION) ?: ""
            )
            sdkInstance.logger.log { "$tag shownInApp() : $campaignData" }
            val applicationContext = context.applicationContext
            if (campaignData.isTestCampaign) {
                val attributes = pushPayload.getValue(TEST_IN_APP_KEY_CID_ATTRIBUTES)
                    ?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
                sdkInstance.taskHandler.execute(
                    getTestInAppSessionCreationJob(applicationContext, sdkInstance, campaignData, attributes)
                )
                afterDelay(campaignData.timeDelay) { showTestInApp(applicationContext, sdkInstance, campaignId) }
                return
            }
            val campaign = InAppInstanceProvider.getRepositoryForInstance(applicationContext, sdkInstance)
                .getInAppCampaignById(campaignId)
            if (campaign == null) {
                sdkInstance.logger.log { "$tag shownInApp() : Campaign $campaignId not stored" }
                return
            }
            afterDelay(campaignData.timeDelay) { previewInApp(applicationContext, sdkInstance, campaign) }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag shownInApp() : " }
        }
    }

    private fun afterDelay(delay: Long, block: () -> Unit) {
        if (delay > 0) DelayedInAppHandler.schedule(delay) { block() } else block()
    }

    /**
     * Push payload values arrive as strings or as their typed form.
     */
    private fun Bundle.getValue(key: String): String? = @Suppress("DEPRECATION") get(key)?.toString()
}
