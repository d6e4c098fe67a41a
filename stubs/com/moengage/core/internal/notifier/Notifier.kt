/*
 * Stand-in for the maker's core SDK's observer bus, written from this library's calls: observers are
 * kept per SDK instance, until the instance is de-initialised, and called in the order they were
 * added, on the notifying thread.
 */
package com.moengage.core.internal.notifier

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.notifier.userstate.UserStateObserver
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

public object Notifier {
    private val userState = Observers<UserStateObserver>()
    private val appState = Observers<AppStateObserver>()
    private val sdkTrackingState = Observers<SdkTrackingStateObserver>()
    private val actions = Observers<ActionObserver>()

    public fun addUserStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) {
        userState.add(sdkInstance, observer)
    }

    public fun addAppStateObserver(sdkInstance: SdkInstance, observer: AppStateObserver) {
        appState.add(sdkInstance, observer)
    }

    public fun addSdkTrackingStateObserver(sdkInstance: SdkInstance, observer: SdkTrackingStateObserver) {
        sdkTrackingState.add(sdkInstance, observer)
    }

    public fun addActionObserver(sdkInstance: SdkInstance, observer: ActionObserver) {
        actions.add(sdkInstance, observer)
    }

    /**
     * Drops every observer of [sdkInstance], as the core does when it de-initialises the instance.
     */
    public fun removeObservers(sdkInstance: SdkInstance) {
        listOf(userState, appState, sdkTrackingState, actions).forEach { it.remove(sdkInstance) }
    }

    public fun notifyUserState(sdkInstance: SdkInstance, data: UserStateData) {
        userState.notify(sdkInstance, data) { it.onStateChange(data) }
    }

    public fun notifyAppState(sdkInstance: SdkInstance, data: AppStateData) {
        appState.notify(sdkInstance, data) { it.onStateChange(data) }
    }

    public fun notifySdkTrackingState(sdkInstance: SdkInstance, data: SdkTrackingStateData) {
        sdkTrackingState.notify(sdkInstance, data) { it.onStateChange(data) }
    }

    private class Observers<T> {
        private val byInstance = ConcurrentHashMap<String, CopyOnWriteArraySet<T>>()

        fun add(sdkInstance: SdkInstance, observer: T) {
            byInstance.getOrPut(sdkInstance.instanceMeta.instanceId) { CopyOnWriteArraySet() }.add(observer)
        }

        fun remove(sdkInstance: SdkInstance) {
            byInstance.remove(sdkInstance.instanceMeta.instanceId)
        }

        fun notify(sdkInstance: SdkInstance, data: Any, call: (T) -> Unit) {
            val observers = byInstance[sdkInstance.instanceMeta.instanceId].orEmpty()
            sdkInstance.logger.log { "Core_Notifier notify() : $data to ${observers.size} observer(s)" }
            observers.forEach {
                try {
                    call(it)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "Core_Notifier notify() : observer failed for $data" }
                }
            }
        }
    }
}

/**
 * The payload of a notification: values by key, read with a type and a fallback.
 */
public class ObserverData(private val values: Map<String, Any?> = emptyMap()) {
    public fun getBoolean(key: String): Boolean? = values[key] as? Boolean

    public fun getBoolean(key: String, defaultValue: Boolean): Boolean = getBoolean(key) ?: defaultValue

    public fun getString(key: String): String? = values[key] as? String

    public fun getMap(key: String): Map<String, String>? =
        (values[key] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() }

    public fun getLong(key: String, defaultValue: Long): Long = (values[key] as? Number)?.toLong() ?: defaultValue

    public fun getJsonObject(key: String, defaultValue: JSONObject): JSONObject = values[key] as? JSONObject ?: defaultValue

    override fun toString(): String = values.toString()
}
