/*
 * Builds a two-field JSON object from a TestInAppMeta, keyed by the constants declared here.
 */
package com.moengage.inapp.internal

import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal const val REQUEST_ATTR_TEST_IN_APP_CID = "test_cid"

internal const val REQUEST_ATTR_TEST_IN_APP_VERSION = "test_inapp_version"

/**
 * The campaign id goes under test_cid and the test in-app version under test_inapp_version.
 */
internal fun testInAppDataPayloadFromMeta(testInAppMeta: TestInAppMeta): JsonObject {
    return buildJsonObject {
        put(REQUEST_ATTR_TEST_IN_APP_CID, JsonPrimitive(testInAppMeta.campaignId))
        put(REQUEST_ATTR_TEST_IN_APP_VERSION, JsonPrimitive(testInAppMeta.testInAppVersion))
    }
}
