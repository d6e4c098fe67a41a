package com.moengage.inapp.internal.model.testinapp

/**
 * Data class for transient TestInApp event data.
 *
 */
internal data class TestInAppEventTrackingData(
    internal val eventName: String,
    internal val testInAppAttributes: TestInAppAttributes = TestInAppAttributes(),
    internal var currentState: CurrentState
)
