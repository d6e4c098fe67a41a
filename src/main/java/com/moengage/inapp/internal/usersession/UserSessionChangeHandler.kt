/*
 * Runs the in-app work for a new user session in two steps. First it resets the session part of
 * the current user's stored frequency-capping stats and persists them. Then it marks the
 * controller's session as changed and asks the controller to show session-triggered in-apps. Both
 * steps run inside one try block, so an exception in the frequency-capping step also skips the
 * show step. Any such exception is caught and logged as an error rather than thrown.
 */
package com.moengage.inapp.internal.usersession

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.currentMillis
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.resetSessionFrequencyCappingStats
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper

internal class UserSessionChangeHandler {

    private val tag = "${MODULE_TAG}UserSessionChangeHandler"

    internal fun onSessionChanged(context: Context, sdkInstance: SdkInstance, data: UserStateData) {

        try {
            sdkInstance.logger.log(message = { "$tag onSessionChanged(): data: $data" })

            sdkInstance.logger.log(message = { "$tag onSessionChanged(): clearing Frequency Capping Session Stats" })

            // The capping reset runs before the show call, so any in-app shown for the new session
            // is checked against stats that no longer count the old session.
            updateFCDeviceLevelDataOnSessionChange(context, sdkInstance)
            showInAppOnSessionChangeIfRequired(context, sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(logLevel = Logger.ERROR, throwable = t, message = { "$tag onSessionChanged(): " })
        }
    }

    private fun showInAppOnSessionChangeIfRequired(context: Context, sdkInstance: SdkInstance) {
        try {
            val controller = InAppInstanceProvider.getControllerForInstance(sdkInstance)
            sdkInstance.logger.log(
                message = { "$tag showInAppOnSessionChangeIfRequired(): current hasSessionChanged: ${controller.hasSessionChanged}" },
            )
            // The flag is set to true before the show call, so the controller already sees the new
            // session when it decides what to display.
            controller.hasSessionChanged = true

            // Track event for test in-app
            TestInAppEventHelper.trackSessionChangedEvent(sdkInstance)
            controller.showSessionTriggeredInAppIfPossible(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                logLevel = Logger.ERROR,
                throwable = t,
                message = { "$tag showInAppOnSessionChangeIfRequired(): " },
            )
        }
    }

    private fun updateFCDeviceLevelDataOnSessionChange(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(
            message = { "$tag updateFCDeviceLevelDataOnSessionChange(): " },
        )
        // Update Frequency Capping accordingly
        val repository = InAppInstanceProvider.getRepositoryForInstance(context = context, sdkInstance = sdkInstance)
        // If there are no capping settings or no stored device-level data, the method returns
        // early and nothing is cleared or stored.
        val fcSettings = repository.getFrequencyCappingSettings() ?: return
        val allDeviceFcData = repository.fetchStoredFrequencyCappingDeviceLevelData() ?: return

        val currentDeviceId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
        // If the current user id has no entry, the method also returns before clearing the
        // in-memory session stats.
        val currentDeviceFcData = allDeviceFcData.deviceFrequency[currentDeviceId] ?: return

        // A mutable copy is made so that entries for every other id are carried over unchanged and
        // only the current id's entry is replaced.
        val updatedData = allDeviceFcData.deviceFrequency.toMutableMap()

        updatedData[currentDeviceId] = resetSessionFrequencyCappingStats(sdkInstance, currentDeviceFcData, fcSettings)

        /*
        * After accumulating FC data with old session stats for all devices, reset in-memory stats
        * for current device.
        * */
        repository.clearSessionFrequencyCappingStats()

        sdkInstance.logger.log(
            message = { "$tag updateFCDeviceLevelDataOnSessionChange(): updatedData: $updatedData" },
        )
        // The whole map is written back with the current time in milliseconds, replacing the
        // stored device-level record.
        repository.storeFrequencyCappingDeviceLevelData(DeviceLevelFrequencyData(currentMillis(), updatedData))
    }
}
