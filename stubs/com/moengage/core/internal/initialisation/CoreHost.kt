/*
 * Stand-in for the maker's core SDK's initialisation and host-facing calls, written from this
 * library's calls: it builds and registers SdkInstances, loads the in-app module by name (asking it
 * for its module info) and hands it the app's events (tracked events, push clicks, activity
 * lifecycle, foreground and background, user changes, data clear), de-initialises an instance and
 * switches its storage to encrypted, as the core would. It also initialises WorkManager for the
 * app, as the startup provider of an app's merged manifest would, and reports the device's network
 * as online.
 */
package com.moengage.core.internal.initialisation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkManager
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.inapp.InAppHandler
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.ObserverData
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.userstate.UserState
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.utils.currentMillis
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

public object CoreHost {
    private const val TAG = "Core_CoreHost"
    private const val IN_APP_HANDLER = "com.moengage.inapp.internal.InAppHandlerImpl"

    /**
     * What the in-app module said of itself (name, version) when it was loaded.
     */
    @Volatile
    public var moduleInfo: List<ModuleInfo> = emptyList()
        private set

    /**
     * The in-app module, or null when its class is absent or fails to load. As the core does with each
     * module it loads, it asks the module for its info and prints it.
     */
    public val inAppHandler: InAppHandler? by lazy {
        try {
            (Class.forName(IN_APP_HANDLER).getDeclaredConstructor().newInstance() as InAppHandler).also {
                moduleInfo = it.getModuleInfo()
                Logger.print(LogLevel.INFO) { "$TAG loaded $IN_APP_HANDLER, module info: $moduleInfo" }
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG in-app module absent: $IN_APP_HANDLER could not be loaded" }
            null
        }
    }

    @Volatile
    private var callbacksRegistered = false

    @Volatile
    private var changingConfigurations = false

    /**
     * The events tracked so far, oldest first, as the core would queue them for its server.
     */
    public val trackedEvents: MutableList<Event> = Collections.synchronizedList(mutableListOf())

    /**
     * The user attributes set so far, by instance id, then attribute name.
     */
    public val userAttributes: MutableMap<String, MutableMap<String, Any>> = ConcurrentHashMap()

    public fun initialise(context: Context, appId: String, baseUrl: String): SdkInstance =
        initialise(context, InitConfig(appId, baseUrl))

    /**
     * Builds and registers the instance for [initConfig]'s app id (the first one becomes the default),
     * sets up the in-app module for it and notifies SDK_INITIALISED. An id already initialised returns
     * its instance. With [registerLifecycleCallbacks], activity events reach [onActivityCreated] and the
     * other activity calls by themselves; otherwise the host calls them.
     */
    public fun initialise(context: Context, initConfig: InitConfig, registerLifecycleCallbacks: Boolean = true): SdkInstance {
        SdkInstanceManager.getInstanceForAppId(initConfig.appId)?.let { return it }
        val sdkInstance = SdkInstance(
            InstanceMeta(initConfig.appId, SdkInstanceManager.getDefaultInstance() == null),
            initConfig
        )
        SdkInstanceManager.addInstance(sdkInstance)
        sdkInstance.logger.log(LogLevel.INFO) { "$TAG initialise() : ${initConfig.appId} at ${initConfig.baseUrl}" }
        val app = appContext(context)
        if (registerLifecycleCallbacks) registerLifecycleCallbacks(app)
        reportNetworkOnline(app)
        synchronized(this) { if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build()) }
        withHandler(sdkInstance, "setup") { it.setup(app, sdkInstance) }
        sdkInstance.instanceState.initialised = true
        Notifier.notifySdkTrackingState(sdkInstance, SdkTrackingStateData(SdkTrackingState.SDK_INITIALISED, true))
        return sdkInstance
    }

    /**
     * De-initialises the instance of [appId] (default: the default instance): SDK_DE_INITIALISED,
     * with "shouldDeInitialiseGlobalInstance" when no other instance is left, then the instance's
     * observers and the instance itself are dropped, so that a later [initialise] of the id starts anew.
     */
    public fun deinitialise(appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        val isLast = SdkInstanceManager.getAllInstances().size == 1
        sdkInstance.logger.log(LogLevel.INFO) { "$TAG deinitialise() : ${sdkInstance.instanceMeta.instanceId}, last instance: $isLast" }
        sdkInstance.instanceState.initialised = false
        Notifier.notifySdkTrackingState(
            sdkInstance,
            SdkTrackingStateData(SdkTrackingState.SDK_DE_INITIALISED, false, ObserverData(mapOf("shouldDeInitialiseGlobalInstance" to isLast)))
        )
        Notifier.removeObservers(sdkInstance)
        SdkInstanceManager.removeInstance(sdkInstance.instanceMeta.instanceId)
    }

    /**
     * Switches the instance's storage to encrypted and notifies SDK_STORAGE_STATE_CHANGED, on its task
     * thread: the module moves its data into the encrypted storage (handleStorageConfigurationChange).
     */
    public fun encryptStorage(appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        onTaskThread(sdkInstance, "STORAGE_ENCRYPTION") {
            sdkInstance.isStorageEncryptionEnabled = true
            Notifier.notifySdkTrackingState(sdkInstance, SdkTrackingStateData(SdkTrackingState.SDK_STORAGE_STATE_CHANGED, false))
        }
    }

    /**
     * Tracks an event: on the instance's task thread, the in-app module evaluates its triggers.
     */
    public fun trackEvent(context: Context, eventName: String, attributes: JSONObject = JSONObject(), appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        val context = appContext(context)
        val time = currentMillis()
        val dataPoint = JSONObject().put("name", eventName).put("attributes", attributes).put("time", time)
        val event = Event(eventName, attributes, dataPoint.toString(), time)
        trackedEvents.add(event)
        sdkInstance.taskHandler.execute(Job("TRACK_EVENT", false) {
            sdkInstance.logger.log(LogLevel.INFO) { "$TAG trackEvent() : $event" }
            withHandler(sdkInstance, "showTriggerInAppIfPossible") { it.showTriggerInAppIfPossible(context, sdkInstance, event) }
        })
    }

    /**
     * Sets the user attribute [name] of the instance to [value].
     */
    public fun setUserAttribute(context: Context, name: String, value: Any, appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        userAttributes.getOrPut(sdkInstance.instanceMeta.instanceId) { ConcurrentHashMap() }[name] = value
        sdkInstance.logger.log(LogLevel.INFO) { "$TAG setUserAttribute() : $name = $value" }
    }

    /**
     * A click on a push notification with [pushPayload] ("cid", "isTest", "timeDelay", ...).
     */
    public fun onPushClicked(context: Context, pushPayload: Bundle, appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        withHandler(sdkInstance, "showInAppFromPush") { it.showInAppFromPush(appContext(context), sdkInstance, pushPayload) }
    }

    public fun onActivityCreated(activity: Activity) {
        withModule("onCreate") { it.onCreate(activity) }
    }

    /**
     * The first started activity brings the app to the foreground before the module sees the start.
     */
    public fun onActivityStarted(activity: Activity) {
        if (LifecycleManager.onActivityStarted() && !changingConfigurations) onAppForeground(appContext(activity))
        changingConfigurations = false
        withModule("onStart") { it.onStart(activity) }
    }

    public fun onActivityResumed(activity: Activity) {
        withModule("onResume") { it.onResume(activity) }
    }

    public fun onActivityPaused(activity: Activity) {
        withModule("onPause") { it.onPause(activity) }
    }

    /**
     * The module sees the stop before the last stopped activity sends the app to the background.
     */
    public fun onActivityStopped(activity: Activity) {
        withModule("onStop") { it.onStop(activity) }
        // An activity stopped to be made again in a new configuration (a rotation) keeps the app in the foreground.
        changingConfigurations = activity.isChangingConfigurations
        if (LifecycleManager.onActivityStopped() && !changingConfigurations) onAppBackground(appContext(activity))
    }

    public fun onActivityDestroyed(activity: Activity) {
        withModule("onDestroy") { it.onDestroy(activity) }
    }

    /**
     * The module's foreground setup, then APP_FOREGROUND to every instance's observers.
     */
    public fun onAppForeground(context: Context) {
        Logger.print(LogLevel.INFO) { "$TAG onAppForeground() : " }
        withModule("setupOnAppForeground") { it.setupOnAppForeground(context) }
        SdkInstanceManager.getAllInstances().values.forEach {
            Notifier.notifyAppState(it, AppStateData(AppState.APP_FOREGROUND, true))
        }
    }

    /**
     * The background listeners, then APP_BACKGROUND to every instance's observers and, on each
     * instance's task thread, the module's data sync.
     */
    public fun onAppBackground(context: Context) {
        Logger.print(LogLevel.INFO) { "$TAG onAppBackground() : " }
        LifecycleManager.notifyAppBackground(context)
        SdkInstanceManager.getAllInstances().values.forEach { sdkInstance ->
            Notifier.notifyAppState(sdkInstance, AppStateData(AppState.APP_BACKGROUND, true))
            sdkInstance.taskHandler.execute(Job("SYNC_DATA_ON_BACKGROUND", true) {
                withHandler(sdkInstance, "syncData") { it.syncData(context, sdkInstance) }
            })
        }
    }

    /**
     * Logs the user out: LOGOUT_STARTED, the user's data is forgotten (a new user id follows), then
     * LOGOUT_COMPLETED with "isForced".
     */
    public fun logout(context: Context, isForced: Boolean = false, appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        onTaskThread(sdkInstance, "LOGOUT") {
            val context = appContext(context)
            notifyUser(context, sdkInstance, UserState.LOGOUT_STARTED)
            CoreInternalHelper.resetUser(context, sdkInstance)
            notifyUser(context, sdkInstance, UserState.LOGOUT_COMPLETED, mapOf("isForced" to isForced))
        }
    }

    /**
     * Sets the user's unique id and notifies USER_UNIQUE_ID_SET with "uid" and "identities".
     */
    public fun setUniqueId(context: Context, uniqueId: String, appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        onTaskThread(sdkInstance, "SET_UNIQUE_ID") {
            val context = appContext(context)
            CoreInternalHelper.setUserUniqueId(context, sdkInstance, uniqueId)
            notifyUser(context, sdkInstance, UserState.USER_UNIQUE_ID_SET)
        }
    }

    /**
     * Starts a new user session: the in-session attributes are cleared and SESSION_CHANGED notified.
     */
    public fun startNewSession(context: Context, appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        onTaskThread(sdkInstance, "SESSION_CHANGE") {
            val context = appContext(context)
            CoreInternalHelper.onSessionChanged(sdkInstance)
            notifyUser(context, sdkInstance, UserState.SESSION_CHANGED)
        }
    }

    /**
     * Clears the module's data: it syncs what it holds and resets, then wipes its data.
     */
    public fun clearData(context: Context, triggerPoint: DataClearRequestTriggerPoint, appId: String? = null) {
        val sdkInstance = instance(appId) ?: return
        onTaskThread(sdkInstance, "CLEAR_DATA") {
            val context = appContext(context)
            withHandler(sdkInstance, "syncAndResetData") { it.syncAndResetData(context, sdkInstance, triggerPoint) }
            withHandler(sdkInstance, "clearData") { it.clearData(context, sdkInstance, triggerPoint) }
        }
    }

    private fun appContext(context: Context): Context = context.applicationContext ?: context

    private fun instance(appId: String?): SdkInstance? = SdkInstanceManager.getSdkInstance(appId).also {
        if (it == null) Logger.print(LogLevel.ERROR) { "$TAG no SDK instance for ${appId ?: "the default workspace"}" }
    }

    private fun onTaskThread(sdkInstance: SdkInstance, tag: String, block: () -> Unit) {
        sdkInstance.taskHandler.execute(Job(tag, false) {
            sdkInstance.logger.log(LogLevel.INFO) { "$TAG $tag" }
            block()
        })
    }

    private fun notifyUser(context: Context, sdkInstance: SdkInstance, state: UserState, extra: Map<String, Any?> = emptyMap()) {
        val data = mapOf(
            "uid" to CoreInternalHelper.getUserUniqueId(context, sdkInstance),
            "identities" to CoreInternalHelper.getUserIdentities(context, sdkInstance)
        ) + extra
        Notifier.notifyUserState(sdkInstance, UserStateData(state, false, ObserverData(data)))
    }

    private fun withModule(what: String, call: (InAppHandler) -> Unit) {
        val handler = inAppHandler ?: return
        try {
            call(handler)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG $what() failed in the in-app module" }
        }
    }

    private fun withHandler(sdkInstance: SdkInstance, what: String, call: (InAppHandler) -> Unit) {
        val handler = inAppHandler ?: return
        try {
            call(handler)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG $what() failed in the in-app module" }
        }
    }

    /**
     * A device here is online: the connectivity manager of Robolectric's device reports the active
     * network as connected and validated, as WorkManager's CONNECTED constraint wants it.
     */
    private fun reportNetworkOnline(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun registerLifecycleCallbacks(context: Context) {
        val application = context as? Application ?: return
        synchronized(this) {
            if (callbacksRegistered) return
            callbacksRegistered = true
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityCreated(activity)
            override fun onActivityStarted(activity: Activity) = CoreHost.onActivityStarted(activity)
            override fun onActivityResumed(activity: Activity) = CoreHost.onActivityResumed(activity)
            override fun onActivityPaused(activity: Activity) = CoreHost.onActivityPaused(activity)
            override fun onActivityStopped(activity: Activity) = CoreHost.onActivityStopped(activity)
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = CoreHost.onActivityDestroyed(activity)
        })
    }
}
