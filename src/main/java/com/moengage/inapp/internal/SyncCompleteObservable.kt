package com.moengage.inapp.internal

import com.moengage.core.internal.model.SdkInstance

/**
 * Told by the controller when a meta sync has succeeded, after the calls queued behind the sync
 * have been replayed.
 */
internal class SyncCompleteObservable {

    private val tag = "${MODULE_TAG}SyncCompleteObservable"

    fun onSyncSuccess(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag onSyncSuccess() : meta sync complete for ${sdkInstance.instanceMeta.instanceId}" }
    }
}
