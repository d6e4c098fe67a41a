/*
 * Stand-in for the maker's core SDK's instance registry, written from this library's calls.
 */
package com.moengage.core.internal

import com.moengage.core.internal.model.SdkInstance

/**
 * The initialised SDK instances by instance (app) id; the default instance is the one initialised
 * as default, else the first one registered.
 */
public object SdkInstanceManager {
    private val instances = LinkedHashMap<String, SdkInstance>()

    public fun addInstance(sdkInstance: SdkInstance): Unit = synchronized(instances) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
    }

    public fun removeInstance(instanceId: String): SdkInstance? = synchronized(instances) { instances.remove(instanceId) }

    public fun getDefaultInstance(): SdkInstance? = synchronized(instances) {
        instances.values.firstOrNull { it.instanceMeta.isDefaultInstance } ?: instances.values.firstOrNull()
    }

    public fun getInstanceForAppId(appId: String): SdkInstance? = synchronized(instances) { instances[appId] }

    /**
     * A null [appId] means the default instance.
     */
    public fun getSdkInstance(appId: String?): SdkInstance? =
        if (appId == null) getDefaultInstance() else getInstanceForAppId(appId)

    public fun getAllInstances(): Map<String, SdkInstance> = synchronized(instances) { LinkedHashMap(instances) }
}
