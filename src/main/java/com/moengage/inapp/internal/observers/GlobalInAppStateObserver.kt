package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

/**
 * Module-wide record of the SDK instances whose [InAppStateObserver] is registered. Removing the
 * global observer, when the SDK de-initialises its global instance, drops every cached observer so
 * that a later setup registers fresh ones.
 */
internal object GlobalInAppStateObserver {

    private const val TAG = "InApp_10.3.0_GlobalInAppStateObserver"

    private val registeredInstanceIds = mutableSetOf<String>()

    fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
        synchronized(registeredInstanceIds) {
            sdkInstance.logger.log { "$TAG setupStateObserver() : ${sdkInstance.instanceMeta.instanceId}" }
            InAppStateObserver.setupStateObserver(context, sdkInstance)
            registeredInstanceIds.add(sdkInstance.instanceMeta.instanceId)
        }
    }

    fun removeGlobalStateObserver() {
        synchronized(registeredInstanceIds) {
            registeredInstanceIds.forEach { InAppStateObserver.removeInstance(it) }
            registeredInstanceIds.clear()
        }
    }
}
