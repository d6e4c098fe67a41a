/*
 * Pairs the reason a session ended with test in-app metadata; as a data class it compares by
 * value.
 */
package com.moengage.inapp.internal.model.enums

import com.moengage.inapp.internal.model.testinapp.TestInAppMeta

internal data class SessionTerminationMeta(
    val sessionTerminationType: SessionTerminationType,
    val testInAppMeta: TestInAppMeta
)
