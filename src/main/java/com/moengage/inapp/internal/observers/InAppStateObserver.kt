/*
 * Routes core SDK notifications for one SDK instance into the in-app module: app foreground and
 * background, user login, identity, session, deletion and unregistration changes, SDK initialise,
 * de-initialise, environment and storage changes, and tracked events. Each handler reads
 * shouldHandleAsync from the incoming data and either calls the in-app controller or triggered
 * in-app handler on the caller's thread or hands the same call to sdkInstance.taskHandler. The
 * controller and handlers are looked up per call through InAppInstanceProvider rather than held as
 * fields. The companion keeps one observer per instance id, registers it with Notifier when it is
 * first created, and drops it again during de-initialisation.
 */
package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.Action
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.userstate.UserState
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.notifier.userstate.UserStateObserver
import com.moengage.core.internal.storage.handleStorageConfigurationChange
import com.moengage.core.internal.utils.emptyJsonObject
import com.moengage.inapp.internal.InAppHandlerImpl
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.usersession.UserSessionChangeHandler

/**
 * Implements four observer interfaces so that a single object per SDK instance receives app, user,
 * SDK tracking and action notifications; it holds only the context and the instance it was built
 * for.
 */
class InAppStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver, UserStateObserver, SdkTrackingStateObserver, ActionObserver {

    /**
     * Prefix for every log line written by the instance methods; the companion logs with its own
     * TAG instead.
     */
    private val tag = "InApp_10.3.0_InAppStateObserver"

    /**
     * The outer try only catches failures on the calling thread; work handed to submitRunnable
     * runs later and is not covered by this catch.
     */
    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log(message = { "$tag onStateChange() : $data" })

            when (data.state) {
                AppState.APP_FOREGROUND -> {
                    if (!data.shouldHandleAsync) {
                        // In the synchronous case the triggered handler's onAppOpen runs before
                        // the controller's onAppOpen below, so the two happen in that order.
                        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).onAppOpen()
                    } else {
                        sdkInstance.taskHandler.submitRunnable {
                            InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).onAppOpen()
                        }
                    }
                    // Unlike the triggered handler call above, the controller's onAppOpen always
                    // runs on the calling thread. When shouldHandleAsync is true it can therefore
                    // run before the queued triggered-handler work.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).onAppOpen(context)
                }

                AppState.APP_BACKGROUND -> {
                    if (!data.shouldHandleAsync) {
                        // Background handling has a single controller call, and it follows the
                        // same inline-or-queued choice as the other handlers.
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).onAppBackground(context)
                    } else {
                        sdkInstance.taskHandler.submitRunnable {
                            InAppInstanceProvider.getControllerForInstance(sdkInstance).onAppBackground(context)
                        }
                    }
                }

                else -> {
                    // do nothing
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(priority = Logger.ERROR, throwable = t) {
                "$tag onStateChange() : "
            }
        }
    }

    /**
     * Unlike the other three entry points, this method has no try/catch, so a failure in a
     * synchronous branch propagates to whoever delivered the notification.
     */
    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log(message = { "$tag onStateChange(): data: $data" })

        when (data.state) {
            UserState.LOGOUT_STARTED -> {
                if (!data.shouldHandleAsync) {
                    // Logout start hands control to the controller. Logout completion further down
                    // is a separate state with its own call.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                } else {
                    sdkInstance.taskHandler.submitRunnable {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                    }
                }
            }

            UserState.LOGOUT_COMPLETED -> {
                // Runs inline whatever the value of shouldHandleAsync, and passes the full data to
                // the controller.
                InAppInstanceProvider.getControllerForInstance(sdkInstance).onLogoutComplete(context, data)
            }

            // All three identity-related states share one path, so the controller receives the
            // data unchanged and must tell them apart itself.
            UserState.USER_IDENTITY_SET,
            UserState.USER_UNIQUE_ID_SET,
            UserState.USER_IDENTITY_UPDATED -> {
                if (!data.shouldHandleAsync) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).onUserStateChange(context, data)
                } else {
                    // The async path wraps the call in a named Job and passes it to
                    // taskHandler.execute. The session branch below instead passes its Job to
                    // submit.
                    Job("SYNC_IN_APP_META_TASK", false) {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).onUserStateChange(context, data)
                    }.also { sdkInstance.taskHandler.execute(it) }
                }
            }

            UserState.SESSION_CHANGED -> {
                if (!data.shouldHandleAsync) {
                    // A new UserSessionChangeHandler is created for every session change, so
                    // nothing carries over between calls through this observer.
                    UserSessionChangeHandler().onSessionChanged(context, sdkInstance, data)
                } else {
                    Job("HANDLE_SESSION_CHANGE_TASK", false) {
                        UserSessionChangeHandler().onSessionChanged(context, sdkInstance, data)
                    }.also { sdkInstance.taskHandler.submit(it) }
                }
            }

            UserState.USER_DELETION_STARTED -> {
                if (!data.shouldHandleAsync) {
                    // Deletion is split across two states. On start, data is synced and reset; on
                    // completion, clearData runs. Both carry the DELETE_USER trigger point.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .syncAndResetData(context, sdkInstance, DataClearRequestTriggerPoint.DELETE_USER)
                } else {
                    sdkInstance.taskHandler.submitRunnable {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance)
                            .syncAndResetData(context, sdkInstance, DataClearRequestTriggerPoint.DELETE_USER)
                    }
                }
            }

            UserState.USER_DELETION_COMPLETED -> {
                if (!data.shouldHandleAsync) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .clearData(context, sdkInstance, DataClearRequestTriggerPoint.DELETE_USER)
                } else {
                    sdkInstance.taskHandler.submitRunnable {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance)
                            .clearData(context, sdkInstance, DataClearRequestTriggerPoint.DELETE_USER)
                    }
                }
            }

            UserState.USER_UN_REGISTRATION_STARTED -> {
                if (!data.shouldHandleAsync) {
                    // Before unregistration, the controller syncs its data first and the test
                    // in-app helper batches and syncs second. Both branches keep this order.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).syncData(context, sdkInstance)
                    InAppInstanceProvider.getTestInAppHelperForInstance(sdkInstance).batchAndSyncData(context)
                } else {
                    sdkInstance.taskHandler.submitRunnable {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance).syncData(context, sdkInstance)
                        InAppInstanceProvider.getTestInAppHelperForInstance(sdkInstance).batchAndSyncData(context)
                    }
                }
            }

            UserState.USER_UN_REGISTERED -> {
                if (!data.shouldHandleAsync) {
                    // Unregistration completion clears in-app data with the UNREGISTER_USER
                    // trigger point. This mirrors the deletion-completed branch, which uses
                    // DELETE_USER.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .clearData(context, sdkInstance, DataClearRequestTriggerPoint.UNREGISTER_USER)
                } else {
                    sdkInstance.taskHandler.submitRunnable {
                        InAppInstanceProvider.getControllerForInstance(sdkInstance)
                            .clearData(context, sdkInstance, DataClearRequestTriggerPoint.UNREGISTER_USER)
                    }
                }
            }

            else -> {
                // do nothing
            }
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log(message = { "$tag onStateChange(): data: $data" })

            when (data.state) {
                // Initialise and de-initialise delegate to private helpers that make their own
                // inline-or-queued choice and catch their own failures.
                SdkTrackingState.SDK_INITIALISED -> onSdkInitialised(data)
                SdkTrackingState.SDK_DE_INITIALISED -> onSdkDeInitialised(data)
                SdkTrackingState.SDK_ENVIRONMENT_SWITCHED -> {
                    if (!data.shouldHandleAsync) {
                        // An environment switch clears in-app data with the ENVIRONMENT_SWITCH
                        // trigger point, using the same inline-or-queued choice.
                        InAppInstanceProvider.getControllerForInstance(sdkInstance)
                            .clearData(context, sdkInstance, DataClearRequestTriggerPoint.ENVIRONMENT_SWITCH)
                    } else {
                        sdkInstance.taskHandler.submitRunnable {
                            InAppInstanceProvider.getControllerForInstance(sdkInstance)
                                .clearData(context, sdkInstance, DataClearRequestTriggerPoint.ENVIRONMENT_SWITCH)
                        }
                    }
                }

                SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
                    // A storage change is passed to the core helper on the calling thread,
                    // together with this tag and a fresh InAppHandlerImpl, whatever the value of
                    // shouldHandleAsync.
                    handleStorageConfigurationChange(context, sdkInstance, data, tag, InAppHandlerImpl())
                }

                else -> {
                    // do nothing
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(priority = Logger.ERROR, throwable = t) {
                "$tag onStateChange(): "
            }
        }
    }

    /**
     * The triggered handler's onSdkInitialised runs before the controller checks for a test in-app
     * session. If the first call throws, the second is skipped and the failure is logged.
     */
    private fun onSdkInitialised(data: SdkTrackingStateData) {
        sdkInstance.logger.log(message = { "$tag onSdkInitialised(): " })
        if (!data.shouldHandleAsync) {
            try {
                InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).onSdkInitialised()
                InAppInstanceProvider.getControllerForInstance(sdkInstance).handleTestInAppSession(context)
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    priority = Logger.ERROR,
                    throwable = t
                ) { "$tag onSdkInitialised(): " }
            }
        } else {
            // The queued runnable carries its own try/catch because failures inside it surface on
            // the task handler's thread, outside any catch in onStateChange.
            sdkInstance.taskHandler.submitRunnable {
                try {
                    InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).onSdkInitialised()
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).handleTestInAppSession(context)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(
                        priority = Logger.ERROR,
                        throwable = t
                    ) { "$tag onSdkInitialised(): " }
                }
            }
        }
    }

    /**
     * Reads shouldDeInitialiseGlobalInstance from the payload, treating a null result as false.
     * For example, a payload without the key clears only this instance's state and leaves the
     * module-wide cache and global observer in place.
     */
    private fun onSdkDeInitialised(data: SdkTrackingStateData) {
        sdkInstance.logger.log(message = { "$tag onSdkDeInitialised(): " })
        if (!data.shouldHandleAsync) {
            try {
                // getBoolean may return null, and the elvis operator turns that into false.
                val shouldDeInitialiseGlobalInstance = data.data.getBoolean(
                    "shouldDeInitialiseGlobalInstance"
                ) ?: false
                if (shouldDeInitialiseGlobalInstance) {
                    // Module-wide cached data is cleared and the global state observer removed
                    // only when the flag is true.
                    InAppModuleManager.clearCachedData()
                    GlobalInAppStateObserver.removeGlobalStateObserver()
                }
                // Per-instance teardown happens whether or not the global state was cleared.
                // The dropped controller's test in-app flush would otherwise keep running.
                InAppInstanceProvider.getControllerForInstance(sdkInstance).shutDownTestInAppPeriodicFlush()
                // The controller is fetched for the flush shutdown before the provider drops this
                // instance. Moving the shutdown after this line would call
                // getControllerForInstance once the instance entry is gone.
                InAppInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
                // Drops this observer from the companion cache, so a later setupStateObserver for
                // the same instance id builds and registers a new observer.
                removeInstance(sdkInstance.instanceMeta.instanceId)
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    priority = Logger.ERROR,
                    throwable = t
                ) { "$tag onSdkDeInitialised(): " }
            }
        } else {
            sdkInstance.taskHandler.submitRunnable {
                try {
                    val shouldDeInitialiseGlobalInstance = data.data.getBoolean(
                        "shouldDeInitialiseGlobalInstance"
                    ) ?: false
                    if (shouldDeInitialiseGlobalInstance) {
                        InAppModuleManager.clearCachedData()
                        GlobalInAppStateObserver.removeGlobalStateObserver()
                    }
                    // Same teardown order as the synchronous branch: the flush shutdown first,
                    // then the provider entry, then the cached observer.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).shutDownTestInAppPeriodicFlush()
                    InAppInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
                    removeInstance(sdkInstance.instanceMeta.instanceId)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(
                        priority = Logger.ERROR,
                        throwable = t
                    ) { "$tag onSdkDeInitialised(): " }
                }
            }
        }
    }

    /**
     * Only EVENT_TRACKED is acted on. Any other action is logged on entry and then ignored.
     */
    override fun onAction(data: ActionData) {
        try {
            sdkInstance.logger.log(message = { "$tag onAction() : $data" })

            when (data.action) {
                Action.EVENT_TRACKED -> {
                    if (!data.shouldHandleAsync) {
                        try {
                            // The module-enabled check is made when the work runs, not when the
                            // action is received, so a queued event sees the remote config current
                            // at that time.
                            if (!sdkInstance.remoteConfig.moduleStatus.isInAppEnabled) {
                                sdkInstance.logger.log(message = { "$tag onAction() : InApp module is disabled." })
                            } else {
                                // A missing event name throws. The exception is caught just below
                                // and logged, so no in-app evaluation happens for that event.
                                val eventName = data.data.getString("eventName")
                                    ?: throw IllegalArgumentException("Event name as null not eligible for evaluation")
                                // Missing attributes and datapoint fall back to empty JSON
                                // objects, with the datapoint passed on as its string form. A
                                // missing time becomes -1. For example, data holding only
                                // eventName "purchase" yields Event("purchase", {}, "{}", -1).
                                val event = Event(
                                    eventName,
                                    data.data.getJsonObject("eventAttributes", emptyJsonObject()),
                                    data.data.getJsonObject("datapoint", emptyJsonObject()).toString(),
                                    data.data.getLong("time", -1L)
                                )
                                InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                                    .showTriggeredInAppIfPossible(event)
                            }
                        } catch (t: Throwable) {
                            sdkInstance.logger.log(
                                priority = Logger.ERROR,
                                throwable = t
                            ) { "$tag onAction() : " }
                        }
                    } else {
                        // The async branch repeats the synchronous logic inside the runnable,
                        // including its own catch, because the outer catch cannot see failures
                        // that happen on the task handler's thread.
                        sdkInstance.taskHandler.submitRunnable {
                            try {
                                if (!sdkInstance.remoteConfig.moduleStatus.isInAppEnabled) {
                                    sdkInstance.logger.log(message = { "$tag onAction() : InApp module is disabled." })
                                } else {
                                    val eventName = data.data.getString("eventName")
                                        ?: throw IllegalArgumentException("Event name as null not eligible for evaluation")
                                    val event = Event(
                                        eventName,
                                        data.data.getJsonObject("eventAttributes", emptyJsonObject()),
                                        data.data.getJsonObject("datapoint", emptyJsonObject()).toString(),
                                        data.data.getLong("time", -1L)
                                    )
                                    InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                                        .showTriggeredInAppIfPossible(event)
                                }
                            } catch (t: Throwable) {
                                sdkInstance.logger.log(
                                    priority = Logger.ERROR,
                                    throwable = t
                                ) { "$tag onAction() : " }
                            }
                        }
                    }
                }

                else -> {
                    // do nothing
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                priority = Logger.ERROR,
                throwable = t
            ) { "$tag onAction() : " }
        }
    }

    companion object {
        /**
         * Holds at most one observer per instance id, and is the only place that keeps observers
         * alive between notifications.
         */
        private val stateObserver: CachedInstanceProvider<InAppStateObserver> = CachedInstanceProvider()

        private const val TAG = "InApp_10.3.0_InAppStateObserverCompanion"

        /**
         * getOrPut runs the creation block only when no observer is cached for the instance id, so
         * repeated calls do not register duplicate observers with Notifier.
         */
        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log(message = { "$TAG setupStateObserver() : " })
            stateObserver.getOrPut(sdkInstance.instanceMeta.instanceId) {
                InAppStateObserver(context, sdkInstance).also {
                    sdkInstance.logger.log(
                        message = { "$TAG setupStateObserver() : setting up core event listener for instance ${sdkInstance.instanceMeta.instanceId}" }
                    )
                    // The same object is registered for all four notification kinds, in app, user,
                    // SDK tracking and action order.
                    Notifier.addAppStateObserver(sdkInstance, it)
                    Notifier.addUserStateObserver(sdkInstance, it)
                    Notifier.addSdkTrackingStateObserver(sdkInstance, it)
                    Notifier.addActionObserver(sdkInstance, it)
                }
            }
        }

        /**
         * Removes only the cached entry, so a later setupStateObserver builds and registers a new
         * observer.
         */
        fun removeInstance(instanceId: String) {
            stateObserver.removeInstance(instanceId)
        }
    }
}
