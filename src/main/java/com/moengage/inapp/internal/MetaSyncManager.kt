/*
 * Fetches in-app campaign metadata from the server for one SDK instance and tracks whether that
 * fetch has finished and succeeded. The public syncMeta takes one of two paths under a single
 * lock. Immediate requests that carry user state run only when the identity differs from the one
 * last synced. Other requests are throttled by last sync time, interval and test in-app metadata,
 * and read the current identity from core first. Both paths end in the private syncMeta, which
 * refreshes the repository, updates the flags, calls back and then drains queued immediate
 * requests one at a time.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.campaigns.core.internal.utils.mapToUserIdentifiers
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.exception.NetworkRequestFailedException
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.getDeviceType
import com.moengage.core.internal.utils.isNotificationEnabled
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper

internal class MetaSyncManager(
    private val sdkInstance: SdkInstance,
) {
    private val tag = "${MODULE_TAG}MetaSyncManager"
    /**
     * Guards the public syncMeta so only one sync path runs at a time; the JVM monitor is
     * reentrant, so the recursive calls through triggerPendingSync on the same thread do not
     * block.
     */
    private val metaSyncLock = Any()
    /**
     * Identity and unique id sent with the last throttled sync; only
     * fetchUserIdentitiesAndSyncMeta writes them and resetMetaSyncStatus clears them to null, and
     * the immediate path reads them to decide whether anything changed.
     */
    private var previouslySyncedUserIdentity: Map<String, String>? = emptyMap()
    private var previouslySyncedUID: String? = null

    /**
     * First-in, first-out queue of immediate requests that arrived while isSyncInProgress was set;
     * triggerPendingSync removes index 0 after each sync.
     */
    private val pendingImmediateSyncs: MutableList<UserStateData> = mutableListOf()
    private var isSyncInProgress = false

    /**
     * Set once an attempt finishes, whether it succeeded or failed, or when an immediate request
     * is skipped with nothing queued; only resetMetaSyncStatus clears it.
     */
    internal var hasMetaSyncCompleted = false

    /**
     * True only after a finished attempt that failed, so it stays false before the first sync
     * completes.
     */
    internal val hasMetaSyncFailed get() = hasMetaSyncCompleted && !isMetaSyncSuccessful

    private var isMetaSyncSuccessful = false

    /**
     * Returns  the previous meta sync status only if hasMetaSyncCompleted is true.
     *
     *
     * Scenario 1: When hasMetaSyncCompleted is true => returns isMetaSyncSuccessful status.
     * Scenario 2: When hasMetaSyncCompleted is false => returns false.
     *
     * **/
    internal fun isMetaSyncSuccessful(): Boolean {
        return hasMetaSyncCompleted && isMetaSyncSuccessful
    }

    // to store the last segment re-evaluation sync time
    private var lastSegmentReEvaluationSyncTime = 0L

    /**
     * Test in-app metadata used by the last successful sync; isSyncRequired forces a new sync
     * whenever the repository's current value differs from it, including a change to or from null.
     */
    private var lastSyncedTestInAppMeta: TestInAppMeta? = null

    /**
     * Leaves isSyncInProgress, the pending queue and lastSyncedTestInAppMeta untouched; because
     * the previous uid and identities become null, the next immediate request with a non-null uid
     * will sync.
     */
    internal fun resetMetaSyncStatus() {
        sdkInstance.logger.log(
            message = {
                "$tag resetMetaSyncStatus() : Reset InApp Meta sync status"
            }
        )

        hasMetaSyncCompleted = false
        isMetaSyncSuccessful = false
        previouslySyncedUID = null
        previouslySyncedUserIdentity = null
        lastSegmentReEvaluationSyncTime = 0L
    }

    fun syncMeta(
        context: Context,
        syncType: SyncType,
        userStateData: UserStateData? = null,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
    ) = synchronized(metaSyncLock) {
        sdkInstance.logger.log(
            message = { "$tag syncMeta() : $userStateData, syncType: $syncType" }
        )

        // Immediate requests without user state fall through to the throttled path below.
        if (syncType == SyncType.IMMEDIATE && userStateData != null) {
            // A queued request keeps only its user state; it is replayed with the callbacks of
            // whichever sync drains the queue.
            if (isSyncInProgress) {
                sdkInstance.logger.log(
                    logLevel = Logger.DEBUG,
                    message = {
                        "$tag syncMeta(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                )
                pendingImmediateSyncs.add(userStateData)

                sdkInstance.logger.log(
                    logLevel = Logger.DEBUG,
                    message = { "$tag syncMeta(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}" }
                )
                return@synchronized
            }

            // Example: last synced uid "a" with identities {email=x}; an update with uid "a" and
            // the same map skips the sync, while uid "b" or a changed map triggers it.
            when (shouldTriggerImmediateSync(previouslySyncedUID, previouslySyncedUserIdentity, userStateData)) {
                true -> {
                    val userIdentifier = userStateData.mapToUserIdentifiers()

                    syncMeta(
                        context = context,
                        identifiers = userIdentifier,
                        onMetaSyncSuccess = onMetaSyncSuccess,
                        onMetaSyncFailed = onMetaSyncFailed,
                        syncType = syncType
                    )
                }

                // Skipping still runs triggerPendingSync, so queued requests are processed or,
                // with an empty queue, the status is marked completed.
                false -> {
                    sdkInstance.logger.log(
                        logLevel = Logger.DEBUG,
                        message = { "$tag syncMeta(): user identifiers are unchanged, cancelling sync with $syncType" }
                    )
                    triggerPendingSync(context, syncType, onMetaSyncSuccess, onMetaSyncFailed)
                }
            }
        } else {
            sdkInstance.logger.log(
                message = { "$tag syncMeta() : will try syncing meta" }
            )
            // Get repository instance
            val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val testInAppMeta = repository.getTestInAppMetaData()
            // Segment re-evaluation uses its own in-memory timestamp and a fixed 180-second
            // interval, while other types use the last sync time and interval stored in the
            // repository.
            val (lastSyncTime, syncInterval) = when (syncType) {
                SyncType.SEGMENT_RE_EVALUATION -> {
                    Pair(lastSegmentReEvaluationSyncTime, SEGMENT_RE_EVALUATION_SYNC_DELAY)
                }

                else -> {
                    Pair(repository.getLastSyncTime(), repository.getApiSyncInterval())
                }
            }

            // Example: last sync 1000, interval 900, now 2000 gives 1900 < 2000, so a sync runs;
            // at now 1500 it runs only if the previous sync failed or the test metadata changed.
            // When no sync runs, neither callback is invoked.
            if (isSyncRequired(
                    lastSyncTime = lastSyncTime,
                    currentTime = currentSeconds(),
                    apiSyncInterval = syncInterval,
                    isMetaSyncSuccessful = isMetaSyncSuccessful(),
                    testInAppMeta = testInAppMeta
                )
            ) {
                fetchUserIdentitiesAndSyncMeta(
                    context = context,
                    onMetaSyncSuccess = onMetaSyncSuccess,
                    onMetaSyncFailed = onMetaSyncFailed,
                    syncType = syncType
                )
            }
        }
        // Pins the synchronized block's result, and so syncMeta's return type, to Unit.
        Unit
    }

    /**
     * Performs the network fetch and local refresh, and always ends in triggerPendingSync through
     * finally, so queued immediate requests run after both success and failure.
     */
    private fun syncMeta(
        context: Context,
        identifiers: UserIdentifiers,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
        syncType: SyncType,
    ) {
        try {
            sdkInstance.logger.log(
                message = { "$tag syncMeta() :  identifiers: $identifiers " }
            )

            // Raised for the length of the request so other immediate requests are queued;
            // onMetaSyncCompleted or triggerPendingSync lowers it.
            isSyncInProgress = true
            // Get the instance of InApp Repository
            val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            val testInAppMeta = repository.getTestInAppMetaData()
            repository.fetchInAppCampaignMeta(
                deviceType = getDeviceType(context),
                isPushPrivateEnabled = isNotificationEnabled(context),
                attributesJson = CoreInternalHelper.getInSessionAttributes(context, sdkInstance),
                identifiers = identifiers,
                testInAppMeta = testInAppMeta
            )

            // Runs after the fetch and before updateCache, so the cache update follows the
            // pruning.
            repository.deleteExpiredCampaigns()

            // Update cache
            repository.updateCache()

            // Update triggered events
            val triggeredInAppHandler =
                InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
            triggeredInAppHandler.onMetaSyncCompleted()
            // Flags are set before onMetaSyncSuccess runs, so the callback sees
            // isMetaSyncSuccessful() as true; the segment timestamp moves only on success.
            isMetaSyncSuccessful = true
            if (syncType == SyncType.SEGMENT_RE_EVALUATION) {
                sdkInstance.logger.log(
                    message = { "$tag syncMeta(): Updating last sync time for Segment ReEvaluation sync type" }
                )
                lastSegmentReEvaluationSyncTime = currentSeconds()
            }
            onMetaSyncCompleted()
            // Recorded only on success; after a failure isSyncRequired still compares against the
            // older value.
            lastSyncedTestInAppMeta = testInAppMeta
            onMetaSyncSuccess.invoke(context)
        } catch (exception: NetworkRequestFailedException) {
            sdkInstance.logger.log(
                message = { "$tag syncMeta() : Meta Sync API Failed" },
                logLevel = Logger.ERROR,
                throwable = exception
            )
            TestInAppEventHelper.trackTestInAppEvent(
                sdkInstance,
                TestInAppEventTrackingData(EVENT_NAME_META_SYNC_FAIL, currentState = getCurrentState(sdkInstance))
            )
            isMetaSyncSuccessful = false
            onMetaSyncCompleted()
            onMetaSyncFailed.invoke(context)
        } catch (exception: NetworkRequestDisabledException) {
            sdkInstance.logger.log(
                message = { "$tag syncMeta() : Account or SDK Disabled." },
                logLevel = Logger.ERROR
            )
            isMetaSyncSuccessful = false
            onMetaSyncCompleted()
            onMetaSyncFailed.invoke(context)
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                message = { "$tag syncMeta() : " },
                logLevel = Logger.ERROR,
                throwable = exception
            )
            isMetaSyncSuccessful = false
            onMetaSyncCompleted()
            onMetaSyncFailed.invoke(context)
        } finally {
            // Passes IMMEDIATE whatever the current sync type, since the queue only holds
            // immediate requests.
            triggerPendingSync(context, SyncType.IMMEDIATE, onMetaSyncSuccess, onMetaSyncFailed)
        }
    }

    /**
     * Stores the identity and uid read from core as the last synced values before the request
     * runs, so they are kept even if the sync then fails.
     */
    private fun fetchUserIdentitiesAndSyncMeta(
        context: Context,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
        syncType: SyncType,
    ) {
        sdkInstance.logger.log(
            logLevel = Logger.DEBUG,
            message = { "$tag fetchUserIdentitiesAndSyncMeta():" }
        )

        previouslySyncedUserIdentity = CoreInternalHelper.getUserIdentities(context, sdkInstance)
        previouslySyncedUID = CoreInternalHelper.getUserUniqueId(context, sdkInstance)

        sdkInstance.logger.log(
            logLevel = Logger.DEBUG,
            message = { "$tag fetchUserIdentitiesAndSyncMeta(): user identity: $previouslySyncedUserIdentity, uid: $previouslySyncedUID" }
        )

        this.syncMeta(
            context = context,
            identifiers = UserIdentifiers(
                uniqueId = previouslySyncedUID,
                userAttributesUniqueId = previouslySyncedUserIdentity
            ),
            onMetaSyncSuccess = onMetaSyncSuccess,
            onMetaSyncFailed = onMetaSyncFailed,
            syncType = syncType
        )
    }

    /**
     *  Returns true if the meta sync is required. If anyone of the following conditions is true:
     *
     * 1. Meta Sync is not successful.
     * 2. Meta Sync is successful but the last sync time + sync interval is less than the current time.
     * 3. The last synced test in-app meta is different from the current test in-app meta.
     **/
    internal fun isSyncRequired(
        lastSyncTime: Long,
        currentTime: Long,
        apiSyncInterval: Long,
        isMetaSyncSuccessful: Boolean,
        testInAppMeta: TestInAppMeta?,
    ): Boolean {
        sdkInstance.logger.log(
            logLevel = Logger.DEBUG,
            message = {
                "$tag isServerSyncRequired(): $apiSyncInterval in seconds, lastSyncTime: $lastSyncTime , currentTime: $currentTime"
            }
        )

        // Example with success true and unchanged test metadata: last 1000, interval 180, now 1180
        // gives 1180 < 1180, false, so no sync; at 1181 a sync is required.
        return !isMetaSyncSuccessful || lastSyncTime + apiSyncInterval < currentTime ||
                lastSyncedTestInAppMeta != testInAppMeta
    }

    /**
     * Returns true if the current user identity is different from the previously synced user identity.
     *
     * @param previousUid The previously synced user unique identifier.
     * @param previousIdentities The previously synced user attributes with unique identity.
     * @param userStateData The current user state data.
     * */
    internal fun shouldTriggerImmediateSync(
        previousUid: String?,
        previousIdentities: Map<String, String>?,
        userStateData: UserStateData?,
    ): Boolean {
        // With null userStateData or missing keys both values are null, which equals the null
        // previous values left by resetMetaSyncStatus.
        val currentIdentity = userStateData?.data?.getMap("identities")
        val currentUid = userStateData?.data?.getString("uid")

        return currentUid != previousUid || currentIdentity != previousIdentities
    }

    /**
     * Triggers the pending sync if any, otherwise marks the sync as completed.
     *
     * @param context The android context.
     */
    private fun triggerPendingSync(
        context: Context,
        syncType: SyncType,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
    ) {
        // Errors here are only logged, so a failure while draining cannot escape the finally block
        // of the private syncMeta.
        try {
            sdkInstance.logger.log(
                message = { "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}" }
            )

            when (pendingImmediateSyncs.isNotEmpty()) {
                true -> {
                    // Each queued request goes back through the public syncMeta, so it is compared
                    // against the last synced identity and may be skipped; the recursion continues
                    // until the queue is empty.
                    val nextSyncUserStateData = pendingImmediateSyncs.removeAt(0)

                    syncMeta(
                        context = context,
                        syncType = syncType,
                        userStateData = nextSyncUserStateData,
                        onMetaSyncSuccess = onMetaSyncSuccess,
                        onMetaSyncFailed = onMetaSyncFailed
                    )
                }

                false -> {
                    // Same state change as onMetaSyncCompleted, applied when nothing is left to
                    // run.
                    isSyncInProgress = false
                    hasMetaSyncCompleted = true
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(
                message = { "$tag triggerPendingSync(): " },
                throwable = throwable,
                logLevel = Logger.ERROR
            )
        }
    }

    /**
     * Called on every outcome of a sync request, before its callback.
     */
    private fun onMetaSyncCompleted() {
        isSyncInProgress = false
        hasMetaSyncCompleted = true
    }
}
