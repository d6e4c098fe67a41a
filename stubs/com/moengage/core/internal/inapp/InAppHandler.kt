/*
 * Stand-in for the maker's core SDK's entry into the in-app module, written from this library's
 * calls: the core loads com.moengage.inapp.internal.InAppHandlerImpl by name and calls these.
 */
package com.moengage.core.internal.inapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

public interface InAppHandler {
    public fun getModuleInfo(): List<ModuleInfo>
    public fun setup(context: Context, sdkInstance: SdkInstance)
    public fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
    public fun syncData(context: Context, sdkInstance: SdkInstance)
    public fun syncAndResetData(context: Context, sdkInstance: SdkInstance, dataClearRequestTriggerPoint: DataClearRequestTriggerPoint)
    public fun clearData(context: Context, sdkInstance: SdkInstance, dataClearRequestTriggerPoint: DataClearRequestTriggerPoint)
    public fun onCreate(activity: Activity)
    public fun onStart(currentActivity: Activity)
    public fun onResume(currentActivity: Activity)
    public fun onPause(currentActivity: Activity)
    public fun onStop(currentActivity: Activity)
    public fun onDestroy(activity: Activity)
    public fun setupOnAppForeground(context: Context)
    public fun showTriggerInAppIfPossible(context: Context, sdkInstance: SdkInstance, event: Event)
    public fun showInAppFromPush(context: Context, sdkInstance: SdkInstance, pushPayload: Bundle)
}
