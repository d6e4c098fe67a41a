/*
 * Turns tracked test in-app event data into timestamped events in the instance cache while a test
 * session runs. Events tracked while a session is being terminated wait here and join the next
 * session once processPendingTestInAppEvents runs.
 */
package com.moengage.inapp.internal.testinapp

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.testinapp.TestInAppEvent
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData

/**
 * Both public methods are synchronized on the processor, so only one of them reads or changes
 * pendingEvents at a time.
 */
internal class TestInAppEventProcessor(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}TestInAppEventProcessor"

    private val pendingEvents = mutableListOf<TestInAppEvent>()

    @Synchronized
    fun processEvent(data: TestInAppEventTrackingData) {
        // The timestamp is taken here, so an event held as pending keeps the time it was tracked
        // rather than the time it joins a session.
        val event = TestInAppEvent(
            data.eventName,
            data.testInAppAttributes.buildPayload(),
            data.currentState,
            currentISOTime()
        )
        if (InAppInstanceProvider.getControllerForInstance(sdkInstance).isSessionTerminationInProgress()) {
            sdkInstance.logger.log { "$tag processEvent() : Session termination in progress, ${data.eventName} pending" }
            pendingEvents.add(event)
            return
        }
        addToSession(event)
    }

    @Synchronized
    fun processPendingTestInAppEvents() {
        sdkInstance.logger.log { "$tag processPendingTestInAppEvents() : ${pendingEvents.size} pending" }
        // While termination still runs, the pending events stay where they are; otherwise they
        // join in tracking order and the list is cleared.
        if (InAppInstanceProvider.getControllerForInstance(sdkInstance).isSessionTerminationInProgress()) return
        pendingEvents.forEach { addToSession(it) }
        pendingEvents.clear()
    }

    private fun addToSession(event: TestInAppEvent) {
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        // With no test session in the cache the event is dropped; pending events replayed when no
        // session is open are dropped too.
        if (cache.testInAppMeta == null) {
            sdkInstance.logger.log { "$tag addToSession() : No test in-app session, ${event.name} dropped" }
            return
        }
        cache.addTestInAppDataPoint(event)
    }
}
