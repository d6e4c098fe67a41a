/*
 * Pairs a TestInAppBatch payload with a numeric id and a batchId string; only payload can be
 * reassigned.
 */
package com.moengage.inapp.internal.model.testinapp.entity

import com.moengage.inapp.internal.model.testinapp.TestInAppBatch

internal data class TestInAppBatchEntity(
    val _id: Long,
    var payload: TestInAppBatch,
    val batchId: String
)
