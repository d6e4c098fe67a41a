/*
 * Entry point for test in-app events: every part of the module reports what it did during a test
 * in-app session here, and the events go to the instance's TestInAppEventProcessor.
 */
package com.moengage.inapp.internal.testinapp

import android.app.Activity
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.EVENT_NAME_ACTIVITY_LAUNCHED
import com.moengage.inapp.internal.EVENT_NAME_SESSION_CHANGED
import com.moengage.inapp.internal.EVENT_NAME_SHOW_IN_APP_TRIGGERED
import com.moengage.inapp.internal.EVENT_NAME_SHOW_NUDGE_TRIGGERED
import com.moengage.inapp.internal.EVENT_NAME_TEST_IN_APP_SHOWN
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.TEST_IN_APP_KEY_CAMPAIGN_ID
import com.moengage.inapp.internal.getCurrentState
import com.moengage.inapp.internal.model.testinapp.TestInAppAttributes
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Each tracker builds its attributes, pairs them with the instance's current state and passes the
 * result to trackTestInAppEvent.
 */
internal object TestInAppEventHelper {

    private const val tag = "${MODULE_TAG}TestInAppEventHelper"

    /**
     * Hands [data] to the instance's event processor, which keeps it only while a test session runs.
     */
    fun trackTestInAppEvent(sdkInstance: SdkInstance, data: TestInAppEventTrackingData) {
        // Failures are logged and swallowed, so tracking never throws into the code being traced.
        try {
            sdkInstance.logger.log { "$tag trackTestInAppEvent() : ${data.eventName}" }
            InAppInstanceProvider.getEventProcessorForInstance(sdkInstance).processEvent(data)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag trackTestInAppEvent() : " }
        }
    }

    /**
     * The shown event names the campaign under TEST_IN_APP_KEY_CAMPAIGN_ID.
     */
    fun trackInAppShownEvent(sdkInstance: SdkInstance, campaignId: String) {
        val attributes = TestInAppAttributes().apply { addAttribute(TEST_IN_APP_KEY_CAMPAIGN_ID, campaignId) }
        track(sdkInstance, EVENT_NAME_TEST_IN_APP_SHOWN, attributes)
    }

    /**
     * Carries no attributes beyond the empty default.
     */
    fun trackShowInAppTriggeredEvent(sdkInstance: SdkInstance) =
        track(sdkInstance, EVENT_NAME_SHOW_IN_APP_TRIGGERED)

    /**
     * The position is stored by enum name, so InAppPosition.TOP gives a "position" attribute of
     * "TOP".
     */
    fun trackShowNudgeTriggeredEvent(sdkInstance: SdkInstance, inAppPosition: InAppPosition) {
        val attributes = TestInAppAttributes().apply { addAttribute("position", inAppPosition.name) }
        track(sdkInstance, EVENT_NAME_SHOW_NUDGE_TRIGGERED, attributes)
    }

    fun trackSessionChangedEvent(sdkInstance: SdkInstance) =
        track(sdkInstance, EVENT_NAME_SESSION_CHANGED)

    /**
     * An activity launch belongs to every instance's session.
     */
    fun trackActivityLaunchEvent(activity: Activity) {
        // Runs once per registered instance, and each instance gets its own attribute object
        // holding the activity's class name; with no instances registered, nothing is tracked.
        SdkInstanceManager.getAllInstances().values.forEach { sdkInstance ->
            val attributes = TestInAppAttributes().apply { addAttribute("activity", activity.javaClass.name) }
            track(sdkInstance, EVENT_NAME_ACTIVITY_LAUNCHED, attributes)
        }
    }

    /**
     * The state is read through getCurrentState when the event is tracked, not when it is later
     * stored; the attributes default to an empty set.
     */
    private fun track(
        sdkInstance: SdkInstance,
        eventName: String,
        attributes: TestInAppAttributes = TestInAppAttributes()
    ) {
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(eventName, attributes, getCurrentState(sdkInstance))
        )
    }
}
