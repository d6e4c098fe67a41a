/*
 * Stand-in for the maker's core SDK's helper for modules, written from this library's calls. The user
 * data (generated user id, unique id, identities) lives in each instance's own preferences; in-session
 * attributes live in memory for the running session.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.InstanceState
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.preference.KeyValueStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

public object CoreInternalHelper {
    private const val KEY_IS_FIRST_APP_OPEN = "is_first_app_open"
    private const val KEY_CURRENT_USER_ID = "current_user_id"
    private const val KEY_UNIQUE_ID = "user_unique_id"
    private const val KEY_IDENTITIES = "user_identities"

    private val dataAccessors = CachedInstanceProvider<DataAccessor>()
    private val userStores = CachedInstanceProvider<KeyValueStore>()
    private val sessionAttributes = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Records that the first app open has been processed.
     */
    public fun updateIsFirstAppOpen(context: Context) {
        KeyValueStore(context, "core_global").putBoolean(KEY_IS_FIRST_APP_OPEN, false)
    }

    public fun getInstanceState(sdkInstance: SdkInstance): InstanceState = sdkInstance.instanceState

    /**
     * The id the core gave the current user; a new one is made for each user after a logout.
     */
    public fun getCurrentUserId(context: Context, sdkInstance: SdkInstance): String {
        val store = userStore(context, sdkInstance)
        return synchronized(store) {
            store.getString(KEY_CURRENT_USER_ID, null)
                ?: UUID.randomUUID().toString().also { store.putString(KEY_CURRENT_USER_ID, it) }
        }
    }

    public fun getUserUniqueId(context: Context, sdkInstance: SdkInstance): String? =
        userStore(context, sdkInstance).getString(KEY_UNIQUE_ID, null)

    /**
     * The identity attributes (identifier name to value), or null when none is set.
     */
    public fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, String>? {
        val json = JSONObject(userStore(context, sdkInstance).getString(KEY_IDENTITIES, null) ?: return null)
        return json.keys().asSequence().associateWith { json.getString(it) }.takeIf { it.isNotEmpty() }
    }

    public fun setUserUniqueId(context: Context, sdkInstance: SdkInstance, uniqueId: String) {
        userStore(context, sdkInstance).putString(KEY_UNIQUE_ID, uniqueId)
    }

    /**
     * Forgets the current user: the next call of [getCurrentUserId] makes a new id.
     */
    public fun resetUser(context: Context, sdkInstance: SdkInstance) {
        val store = userStore(context, sdkInstance)
        listOf(KEY_CURRENT_USER_ID, KEY_UNIQUE_ID, KEY_IDENTITIES).forEach { store.removeKey(it) }
        sessionAttributes.remove(sdkInstance.instanceMeta.instanceId)
    }

    public fun getInSessionAttributes(context: Context, sdkInstance: SdkInstance): JsonObject =
        JsonObject(sessionAttributes[sdkInstance.instanceMeta.instanceId].orEmpty().mapValues { JsonPrimitive(it.value) })

    /**
     * Clears the in-session attributes when a new session starts.
     */
    public fun onSessionChanged(sdkInstance: SdkInstance) {
        sessionAttributes.remove(sdkInstance.instanceMeta.instanceId)
    }

    /**
     * The instance's module storage: preferences "core_data_<id>" and database "core_<id>.db" (its
     * adapter moves to "core_<id>_encrypted.db" when the storage is switched to encrypted).
     */
    public fun getDataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor {
        val id = sdkInstance.instanceMeta.instanceId
        return dataAccessors.getOrPut(id) {
            DataAccessor(
                KeyValueStore(context.applicationContext ?: context, "core_data_$id"),
                DbAdapter(context.applicationContext ?: context, "core_$id.db", sdkInstance.logger)
            )
        }
    }

    /**
     * The core's request interceptors for this instance. The stand-in adds none: its requests need no
     * authentication or header rewriting.
     */
    public fun <T> getInterceptorRequestHandlers(context: Context, sdkInstance: SdkInstance): List<T> = emptyList()

    private fun userStore(context: Context, sdkInstance: SdkInstance): KeyValueStore =
        userStores.getOrPut(sdkInstance.instanceMeta.instanceId) {
            KeyValueStore(context.applicationContext ?: context, "core_user_${sdkInstance.instanceMeta.instanceId}")
        }
}
