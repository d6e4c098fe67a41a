/*
 * Test in-app session meta: its stored JSON form and the lookups the instance cache makes.
 */
package com.moengage.inapp.internal

import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.repository.PayloadMapper
import org.json.JSONObject

/**
 * The JSON that is stored for a test in-app session, keyed as [TestInAppMeta] serialises.
 */
internal fun testInAppMetaToJson(testInAppMeta: TestInAppMeta): JSONObject =
    JSONObject(defaultJsonSerializer.encodeToString(TestInAppMeta.serializer(), testInAppMeta))

/**
 * The stored test in-app session meta, or null without a session.
 */
internal fun getTestInAppMeta(repository: InAppRepository): TestInAppMeta? =
    repository.getTestInAppMetaData()

/**
 * The stored campaign the test in-app session of [testInAppMeta] is about, or null.
 */
internal fun getTestInAppCampaign(
    repository: InAppRepository,
    testInAppMeta: TestInAppMeta?,
    payloadMapper: PayloadMapper
): InAppCampaign? {
    val campaignId = testInAppMeta?.campaignId ?: return null
    return repository.getCampaignById(campaignId)?.let { payloadMapper.campaignEntityToCampaign(it) }
}
