/*
 * Immutable record holding one test in-app event's row id, campaign, time and details.
 */
package com.moengage.inapp.internal.model.testinapp.entity

internal data class TestInAppEventEntity(
    val _id: Long,
    val campaignId: String,
    val time: Long,
    val details: String
)
