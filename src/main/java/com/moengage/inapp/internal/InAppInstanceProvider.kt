/*
 * Keeps one of each in-app collaborator per SDK instance, each type in its own
 * CachedInstanceProvider keyed by instanceMeta.instanceId. Each getter asks its provider for the
 * object under that id and passes a creator lambda that builds the object from the given
 * SdkInstance when none is held. Callers across the module therefore share the same controller,
 * repository, cache and helpers for an instance. removeInstance drops all seven entries for an id,
 * so the next getter call builds fresh objects.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.getApplicationContext
import com.moengage.inapp.internal.repository.InAppCache
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.repository.local.LocalRepositoryImpl
import com.moengage.inapp.internal.repository.remote.ApiManager
import com.moengage.inapp.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.inapp.internal.testinapp.TestInAppEventProcessor
import com.moengage.inapp.internal.testinapp.TestInAppHelper

object InAppInstanceProvider {

    /**
     * Each provider below holds objects of one type, keyed by instance id on its own, so an entry
     * of one type is found or removed without touching the others.
     */
    private val deliveryLoggerProvider = CachedInstanceProvider<DeliveryLogger>()

    private val controllerProvider = CachedInstanceProvider<InAppController>()

    private val repositoryProvider = CachedInstanceProvider<InAppRepository>()

    private val cacheProvider = CachedInstanceProvider<InAppCache>()

    private val testInAppHelperProvider = CachedInstanceProvider<TestInAppHelper>()

    private val testInAppEventProcessorProvider = CachedInstanceProvider<TestInAppEventProcessor>()

    private val triggeredInAppHandlerProvider = CachedInstanceProvider<TriggeredInAppHandler>()

    internal fun getDeliveryLoggerForInstance(sdkInstance: SdkInstance): DeliveryLogger {
        return deliveryLoggerProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = { DeliveryLogger(sdkInstance) }
        )
    }

    /**
     * InAppHandlerImpl uses this for setup, sync, clear and push, so every one of those calls
     * reaches the same controller for a given instance id.
     */
    internal fun getControllerForInstance(sdkInstance: SdkInstance): InAppController {
        return controllerProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = { InAppController(sdkInstance) }
        )
    }

    internal fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): InAppRepository {
        // The repository is cached beyond the caller's lifetime, so it and its local store are
        // built from the application context rather than the context passed in.
        val applicationContext = getApplicationContext(context)
        // The repository pairs a local store backed by the core data accessor with a remote store
        // whose ApiManager uses the core interceptor request handlers; both are created together,
        // once per instance.
        return repositoryProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = {
                InAppRepository(
                    localRepository = LocalRepositoryImpl(
                        context = applicationContext,
                        dataAccessor = CoreInternalHelper.getDataAccessor(applicationContext, sdkInstance),
                        sdkInstance = sdkInstance
                    ),
                    remoteRepository = RemoteRepositoryImpl(
                        sdkInstance = sdkInstance,
                        apiManager = ApiManager(
                            sdkInstance = sdkInstance,
                            interceptors = CoreInternalHelper.getInterceptorRequestHandlers(
                                applicationContext,
                                sdkInstance
                            )
                        )
                    ),
                    sdkInstance = sdkInstance
                )
            }
        )
    }

    internal fun getCacheForInstance(sdkInstance: SdkInstance): InAppCache {
        return cacheProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = { InAppCache(sdkInstance) }
        )
    }

    internal fun getTestInAppHelperForInstance(sdkInstance: SdkInstance): TestInAppHelper {
        return testInAppHelperProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = { TestInAppHelper(sdkInstance) }
        )
    }

    internal fun getEventProcessorForInstance(sdkInstance: SdkInstance): TestInAppEventProcessor {
        return testInAppEventProcessorProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = { TestInAppEventProcessor(sdkInstance) }
        )
    }

    /**
     * The creator keeps the context as passed, not the application context, and a later call with
     * another context gets the handler made with the first one.
     */
    internal fun getTriggeredInAppHandlerInstance(context: Context, sdkInstance: SdkInstance): TriggeredInAppHandler {
        return triggeredInAppHandlerProvider.getOrPut(
            instanceId = sdkInstance.instanceMeta.instanceId,
            creator = { TriggeredInAppHandler(context, sdkInstance) }
        )
    }

    /**
     * Removes the entry for this id from all seven providers in turn, using the same key the
     * getters use.
     */
    fun removeInstance(instanceId: String) {
        deliveryLoggerProvider.removeInstance(instanceId)
        controllerProvider.removeInstance(instanceId)
        repositoryProvider.removeInstance(instanceId)
        cacheProvider.removeInstance(instanceId)
        testInAppHelperProvider.removeInstance(instanceId)
        testInAppEventProcessorProvider.removeInstance(instanceId)
        triggeredInAppHandlerProvider.removeInstance(instanceId)
    }
}
