/*
 * Connects the core SDK's in-app hooks to this module: calls tied to an SdkInstance go to
 * per-instance objects fetched from InAppInstanceProvider by the instance id, so repeated calls
 * for one instance reach the same controller. Activity lifecycle callbacks go to the shared
 * InAppModuleManager, which receives no instance. Apart from getModuleInfo, each method only
 * delegates and returns nothing, and database migration is the one path that builds a new helper
 * on every call.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.moengage.core.internal.inapp.InAppHandler
import com.moengage.core.internal.model.DataClearRequestTriggerPoint
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.inapp.internal.repository.local.DatabaseMigrationHandler

/**
 * The implementation class for [InAppHandler]
 */
internal class InAppHandlerImpl : InAppHandler {
    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("inapp", INAPP_VERSION))
    }

    /**
     * Setup goes to the instance's controller, and the provider creates that controller on first
     * use, so this may be the call that builds it.
     */
    override fun setup(context: Context, sdkInstance: SdkInstance) {
        InAppInstanceProvider.getControllerForInstance(sdkInstance).setup(context)
    }

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // A new migration handler is built for each migration from both SDK instances and both
        // database adapters, and migrate() runs at once; nothing of it is kept.
        DatabaseMigrationHandler(
            context,
            unencryptedSdkInstance,
            encryptedSdkInstance,
            unencryptedDbAdapter,
            encryptedDbAdapter
        ).migrate()
    }

    /**
     * Controller sync runs first, then the test in-app helper batches and syncs its own data, both
     * looked up by the same instance id.
     */
    override fun syncData(context: Context, sdkInstance: SdkInstance) {
        InAppInstanceProvider.getControllerForInstance(sdkInstance).syncData(context, sdkInstance)
        InAppInstanceProvider.getTestInAppHelperForInstance(sdkInstance).batchAndSyncData(context)
    }

    override fun syncAndResetData(
        context: Context,
        sdkInstance: SdkInstance,
        dataClearRequestTriggerPoint: DataClearRequestTriggerPoint
    ) {
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .syncAndResetData(context, sdkInstance, dataClearRequestTriggerPoint)
    }

    override fun clearData(
        context: Context,
        sdkInstance: SdkInstance,
        dataClearRequestTriggerPoint: DataClearRequestTriggerPoint
    ) {
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .clearData(context, sdkInstance, dataClearRequestTriggerPoint)
    }

    override fun onCreate(activity: Activity) {
        InAppModuleManager.onCreateActivity(activity)
    }

    /**
     * Registration comes first, then the shared ConfigurationChangeHandler is notified with false
     * on every start.
     */
    override fun onStart(currentActivity: Activity) {
        InAppModuleManager.registerActivity(currentActivity)
        ConfigurationChangeHandler.getInstance().onConfigurationChanged(false)
    }

    override fun onResume(currentActivity: Activity) {
        InAppModuleManager.onResume(currentActivity)
    }

    /**
     * Kept only to satisfy the interface; pause starts no in-app work.
     */
    @Deprecated("This method is retained for binary compatibility and will be removed in future releases.")
    override fun onPause(currentActivity: Activity) {
        /* this class function is only required for binary compatibility and thus
        will be removed in future releases.*/
    }

    /**
     * Counterpart to registerActivity in onStart.
     */
    override fun onStop(currentActivity: Activity) {
        InAppModuleManager.unRegisterActivity(currentActivity)
    }

    override fun onDestroy(activity: Activity) {
        InAppModuleManager.onDestroyActivity(activity)
    }

    /**
     * The context argument is not used, because the manager's foreground setup takes no arguments.
     */
    override fun setupOnAppForeground(context: Context) {
        InAppModuleManager.setupOnAppForeground()
    }

    /**
     * The triggered handler is built from the given context on the first call for an instance and
     * reused after that, and the event is passed to it unchanged.
     */
    override fun showTriggerInAppIfPossible(context: Context, sdkInstance: SdkInstance, event: Event) {
        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
            .showTriggeredInAppIfPossible(event)
    }

    override fun showInAppFromPush(context: Context, sdkInstance: SdkInstance, pushPayload: Bundle) {
        InAppInstanceProvider.getControllerForInstance(sdkInstance)
            .showInAppFromPush(context, pushPayload)
    }
}
