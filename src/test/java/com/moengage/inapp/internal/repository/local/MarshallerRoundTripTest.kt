package com.moengage.inapp.internal.repository.local

import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.PROJECTION_INAPP_V3
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_V3
import com.moengage.inapp.internal.repository.PayloadMapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarshallerRoundTripTest {

    @Test
    fun campaignMetaGoesToTheDatabaseAndBackUnchanged() {
        val context = RuntimeEnvironment.getApplication()
        val sdkInstance = SdkInstance(InstanceMeta("app", true), InitConfig("app", "http://127.0.0.1"))
        val db = DbAdapter(context, "inapp-round-trip", sdkInstance.logger)
        val marshaller = Marshaller(context, sdkInstance)
        val mapper = PayloadMapper()
        val metaJson = JSONObject(javaClass.getResource("/campaign-server/three-campaigns.json")!!.readText())
            .getJSONArray("campaigns").getJSONObject(0).getJSONObject("meta")

        db.insert(TABLE_NAME_INAPP_V3, marshaller.campaignEntityToContentValues(mapper.campaignEntityFromJson(metaJson)))
        val cursor = db.query(TABLE_NAME_INAPP_V3, QueryParams(PROJECTION_INAPP_V3, null))!!
        cursor.moveToFirst()
        val stored = mapper.campaignEntityToCampaign(marshaller.entityFromCursor(cursor))
        cursor.close()

        assertEquals("smart", stored.campaignType)
        assertEquals(
            mapper.campaignMetaToJson(mapper.campaignMetaFromJson(metaJson)).toString(),
            mapper.campaignMetaToJson(stored.campaignMeta).toString()
        )
    }
}
