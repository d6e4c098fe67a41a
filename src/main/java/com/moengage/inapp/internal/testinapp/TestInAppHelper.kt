/*
 * Stores, batches and uploads the events of test in-app sessions, and terminates a session after
 * a last upload. Events go from the instance cache to the local test event table, from there into
 * batches per campaign, and each batch is uploaded and deleted once the server accepts it.
 */
package com.moengage.inapp.internal.testinapp

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.EVENT_NAME_SESSION_TERMINATION
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.TEST_IN_APP_BATCH_SIZE
import com.moengage.inapp.internal.getCurrentState
import com.moengage.inapp.internal.model.enums.SessionTerminationMeta
import com.moengage.inapp.internal.model.network.TestInAppEventsPayload
import com.moengage.inapp.internal.model.network.TestInAppEventsRequest
import com.moengage.inapp.internal.model.network.TestInAppMetaData
import com.moengage.inapp.internal.model.testinapp.TestInAppBatch
import com.moengage.inapp.internal.model.testinapp.TestInAppEvent
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppBatchEntity
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppEventEntity
import com.moengage.inapp.internal.repository.InAppRepository
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * syncAndTerminateSession runs batchAndSyncData as its last upload before the session is cleared.
 */
internal class TestInAppHelper(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}TestInAppHelper"

    /**
     * Serialises whole batchAndSyncData runs on this helper, so two runs never write, batch or
     * upload the same rows at once.
     */
    private val lock = Any()

    /**
     * Stores the cached events, batches the stored ones and uploads every batch.
     */
    fun batchAndSyncData(context: Context) {
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$tag batchAndSyncData() : " }
                val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                // The stages run in this order because each one reads what the previous one
                // stored: cached events become table rows, rows become batches, and batches are
                // uploaded.
                writeEventsToStorage(repository)
                createBatches(repository)
                syncBatches(repository)
            } catch (t: Throwable) {
                // A failure stops the later stages; whatever was already stored stays in place and
                // is picked up by the next run.
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag batchAndSyncData() : " }
            }
        }
    }

    /**
     * Records the termination, uploads what the session tracked, clears the session and tells the
     * controller, which starts a queued session if there is one.
     */
    fun syncAndTerminateSession(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        // Fetched outside the try so that the finally block and onSessionTerminated can use it
        // even when a step fails.
        val controller = InAppInstanceProvider.getControllerForInstance(sdkInstance)
        try {
            sdkInstance.logger.log { "$tag syncAndTerminateSession() : $sessionTerminationMeta" }
            // While this flag is set, TestInAppEventProcessor holds newly tracked events as
            // pending instead of adding them to the session being closed.
            controller.updateSessionTerminationInProgressState(true)
            // The termination event is written straight to the cache; sent through the processor
            // it would be held as pending, because the flag is already set.
            InAppInstanceProvider.getCacheForInstance(sdkInstance).addTestInAppDataPoint(
                TestInAppEvent(
                    EVENT_NAME_SESSION_TERMINATION,
                    buildJsonObject {
                        put("reason", JsonPrimitive(sessionTerminationMeta.sessionTerminationType.name))
                    },
                    getCurrentState(sdkInstance),
                    currentISOTime()
                )
            )
            // This upload includes the termination event just added.
            batchAndSyncData(context)
            controller.shutDownTestInAppPeriodicFlush()
            controller.clearTestInAppSession(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncAndTerminateSession() : " }
        } finally {
            // The flag is cleared on success and on failure alike, so a failed termination does
            // not keep holding back later events.
            controller.updateSessionTerminationInProgressState(false)
        }
        // Runs outside the try, after the flag is cleared, even if the upload or the clearing
        // failed; an exception thrown from it reaches the caller.
        controller.onSessionTerminated(context, sessionTerminationMeta)
    }

    private fun writeEventsToStorage(repository: InAppRepository) {
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        // The campaign id comes from the cached session meta, or else from the stored meta; with
        // neither, the method returns and the events stay in the cache.
        val campaignId = (cache.testInAppMeta ?: repository.getTestInAppMetaData())?.campaignId ?: return
        // The copy and the clear happen in one block synchronized on the event list, and every
        // copied event is stored under that one campaign id.
        val events = synchronized(cache.testInAppEvents) {
            cache.testInAppEvents.toList().also { cache.clearTestInAppEventCache() }
        }
        events.forEach { event ->
            repository.addTestInAppEvent(
                TestInAppEventEntity(
                    -1,
                    campaignId,
                    currentMillis(),
                    defaultJsonSerializer.encodeToString(TestInAppEvent.serializer(), event)
                )
            )
        }
    }

    private fun createBatches(repository: InAppRepository) {
        val meta = repository.getTestInAppMetaData()
        while (true) {
            // Each round reads up to TEST_IN_APP_BATCH_SIZE rows and writes one batch per campaign
            // among them. For example, 3 rows of campaign A and 2 of B give two batches; then all
            // 5 rows are deleted and the next round reads on.
            val dataPoints = repository.getTestInAppDataPoints(TEST_IN_APP_BATCH_SIZE)
            if (dataPoints.isEmpty()) return
            // Only the campaign that matches the stored meta gets its campaign attributes; any
            // other campaign gets an empty JSON object.
            dataPoints.groupBy { it.campaignId }.forEach { (campaignId, points) ->
                val batch = TestInAppBatch(
                    campaignId,
                    if (meta?.campaignId == campaignId) meta.campaignAttributes else JsonObject(emptyMap()),
                    points.map { defaultJsonSerializer.decodeFromString(TestInAppEvent.serializer(), it.details) }
                )
                // Each batch gets a fresh random UUID, which syncBatches sends as the request's
                // batch id.
                repository.writeBatch(TestInAppBatchEntity(-1, batch, UUID.randomUUID().toString()))
            }
            repository.deleteTestInAppEvents(dataPoints)
        }
    }

    private fun syncBatches(repository: InAppRepository) {
        while (true) {
            // Batches go up in the order read, and each is deleted only after its upload succeeds.
            // The first failure ends the run, leaving that batch and every batch after it for a
            // later run.
            val batches = repository.getBatchedData(TEST_IN_APP_BATCH_SIZE)
            if (batches.isEmpty()) return
            for (batchEntity in batches) {
                val batch = batchEntity.payload
                // The request wraps the batch's events as a JSON array, together with the query
                // params and whether the app is in the background or foreground at send time.
                val request = TestInAppEventsRequest(
                    repository.baseRequest(),
                    TestInAppEventsPayload(
                        batch.campaignId,
                        batch.campaignAttributes,
                        JsonArray(batch.events.map { defaultJsonSerializer.encodeToJsonElement(TestInAppEvent.serializer(), it) }),
                        batch.campaignPath,
                        repository.getQueryParams().build(),
                        TestInAppMetaData(
                            if (MoEAppStateHelper.isAppBackground()) "background" else "foreground",
                            currentISOTime()
                        )
                    ),
                    batchEntity.batchId
                )
                if (repository.syncTestInAppEvents(request) is ResultFailure) {
                    sdkInstance.logger.log { "$tag syncBatches() : Upload failed, will retry later" }
                    return
                }
                repository.deleteTestInAppBatchData(batchEntity)
            }
        }
    }
}
