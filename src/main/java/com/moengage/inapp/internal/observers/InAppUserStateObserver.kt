/*
 * Forwards user state notifications for one SDK instance to that instance's in-app controller,
 * picking the controller call by state: logout start, logout completion or identity changes, while
 * other states do nothing. Each branch looks the controller up through InAppInstanceProvider when
 * it is needed instead of keeping a reference.
 */
package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.inapp.internal.InAppInstanceProvider

/**
 * Implementation of [UserStateObserver] for InApp module
 *
 * @param context Context
 * @param sdkInstance SDK instance to which this class listens for callbacks
 */
class InAppUserStateObserver(private val context: Context, private val sdkInstance: SdkInstance) :
    UserStateObserver {
    /**
     * Prefixed to every log message this observer writes.
     */
    private val tag = "InApp_8.8.0_InAppUserStateObserver"

    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange(): data: $data"
        }

        when (data.state) {
            State.LOGOUT_STARTED -> {
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .onLogout(context)
            }

            // Unlike the logout start branch, completion also passes the state data to the
            // controller.
            State.LOGOUT_COMPLETED -> {
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .onLogoutComplete(context, data)
            }

            // All three identity-related states share one handler that receives the full state
            // data.
            State.USER_IDENTITY_SET,
            State.USER_UNIQUE_ID_SET,
            State.USER_IDENTITY_UPDATED,
            -> {
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .onUserStateChange(context, data)
            }

            else -> {
            }
        }
    }
}
