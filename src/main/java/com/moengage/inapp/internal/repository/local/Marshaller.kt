/*
 * Converts in-app models to and from database rows. Each write method builds ContentValues from a
 * model, and each read method builds a model from the current Cursor row by fixed column index, so
 * the query's projection must list columns in the order those indices expect. The sensitive
 * columns (campaign_meta, the stat payload and batch_data) pass through encryptValueIfRequired on
 * write and decryptValueIfRequired on read using the bound SdkInstance. This lets two Marshallers
 * with different instances move data between storage forms. Only the list and set mappers walk the
 * cursor's rows, and no method closes it; the caller does.
 */
package com.moengage.inapp.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.decryptValueIfRequired
import com.moengage.core.internal.storage.encryptValueIfRequired
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.CampaignEntity
import com.moengage.inapp.internal.model.StatModel
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppBatchEntity
import com.moengage.inapp.internal.model.testinapp.entity.TestInAppEventEntity
import com.moengage.inapp.internal.repository.PayloadMapper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import org.json.JSONException
import org.json.JSONObject

/**
 * Marshalling helper class for repository.
 */
internal class Marshaller(private val context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "${MODULE_TAG}Marshaller"

    /**
     * For writing the campaign data to the database. If this is a new entry no need to update the id.
     * For updating existing record need to pass the [CampaignEntity.id].
     */
    fun campaignEntityToContentValues(entity: CampaignEntity): ContentValues {
        return ContentValues().apply {
            // A -1 id marks an entity not yet stored, so _id is left out. Any other id is written
            // so an existing row can be targeted or an id preserved, as in migration.
            if (entity.id != -1L) this.put("_id", entity.id)
            put("campaign_id", entity.campaignId)
            put("type", entity.campaignType)
            put("status", entity.status)
            // State is stored as a JSON string; entityFromCursor parses it back from column 4 with
            // PayloadMapper.
            put("state", PayloadMapper().campaignStateToJson(entity.state).toString())
            put("priority", entity.priority)
            put("last_updated_time", entity.lastUpdatedTime)
            put("template_type", entity.templateType)
            put("deletion_time", entity.deletionTime)
            put("last_received_time", entity.lastReceivedTime)
            // Only campaign_meta goes through encryption; every other column is written as is.
            put("campaign_meta", context.encryptValueIfRequired(sdkInstance, entity.metaPayload))
        }
    }

    /**
     * This is used to map the data from the cursor to the [CampaignEntity] data.
     */
    @Throws(JSONException::class)
    fun entityFromCursor(cursor: Cursor): CampaignEntity {
        // table_id
        val id = cursor.getLong(0)
        // campaign_id
        val campaignId = cursor.getString(1)
        // campaign_type
        val campaignType = cursor.getString(2)
        // status
        val status = cursor.getString(3)
        // template_type
        val templateType = cursor.getString(7) ?: ""
        // state
        val state = PayloadMapper().campaignStateFromJson(JSONObject(cursor.getString(4)))
        // priority
        val priority = cursor.getLong(5)
        // last_updated_time
        val lastUpdatedTime = cursor.getLong(6)
        // deletion_time
        val deletionTime = cursor.getLong(8)
        // last_received_time
        val lastReceivedTime = cursor.getLong(9)
        // campaign_meta
        val metaPayload =
            context.decryptValueIfRequired(sdkInstance, cursor.getString(10))

        // Values come from fixed indices 0 to 10, not from column names. Column 7 is
        // template_type, mapped to an empty string when null. Column 4 must hold JSON for the
        // state, or JSONException is thrown. Column 10 is decrypted when the instance requires it.
        return CampaignEntity(
            id,
            campaignId,
            campaignType,
            status,
            templateType,
            state,
            priority,
            lastUpdatedTime,
            deletionTime,
            lastReceivedTime,
            metaPayload
        )
    }

    /**
     * Mapping helper to map the campaign ids from cursor.
     */
    fun campaignIdsFromCursor(cursor: Cursor?): Set<String> {
        // Reads column 0 of every row. Duplicate ids collapse, so two rows for one campaign yield
        // one entry, and a null or empty cursor yields an empty set.
        val set = mutableSetOf<String>()
        cursor?.let {
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getString(0)
                    set.add(id)
                } while (cursor.moveToNext())
            }
        }
        return set
    }

    /**
     * For writing the campaign state data to the database. Only updates the state column.
     */
    fun campaignStateToContentValues(state: CampaignState): ContentValues {
        return ContentValues().apply {
            // Holds only the state column, so an update with these values leaves every other
            // column of the row untouched.
            put("state", PayloadMapper().campaignStateToJson(state).toString())
        }
    }

    /**
     * For writing the campaign status data to the database. Only updates the status column.
     */
    fun campaignStatusToContentValues(status: String): ContentValues {
        return ContentValues().apply {
            put("status", status)
        }
    }

    /**
     * Maps list of campaign entities from the cursor.
     */
    fun campaignsFromCursor(cursor: Cursor?): List<CampaignEntity> {
        // A null or empty cursor returns an empty list. A row that fails to parse throws out of
        // the loop, so no partial list is returned.
        cursor?.let {
            if (cursor.moveToFirst()) {
                val list = mutableListOf<CampaignEntity>()
                do {
                    list.add(entityFromCursor(cursor))
                } while (cursor.moveToNext())
                return list
            }
        }
        return emptyList()
    }

    /**
     * Map cursor data to stat model
     */
    @Throws(JSONException::class)
    fun statFromCursor(cursor: Cursor): StatModel {
        // Column 3 is decrypted first and then decoded as JSON. A null in column 4 defaults the
        // version to 1, so a row stored without a version yields version 1.
        return StatModel(
            _id = cursor.getLong(0),
            timestamp = cursor.getLong(1),
            requestId = cursor.getString(2),
            statsJson = JSONObject(
                context.decryptValueIfRequired(sdkInstance, cursor.getString(3))
            ),
            version = if (cursor.isNull(4)) 1 else cursor.getInt(4)
        )
    }

    /**
     * For writing the stats data to the database.
     */
    fun statToContentValues(stat: StatModel): ContentValues {
        val values = ContentValues()
        // Same -1 rule as campaigns: unsaved stats omit _id, and stored ones keep it.
        if (stat._id != -1L) values.put("_id", stat._id)
        values.put("timestamp", stat.timestamp)
        values.put("request_id", stat.requestId)
        // statsJson is written in its string form and encrypted if required, matching the
        // decrypt-then-decode path in statFromCursor.
        values.put(
            "payload",
            context.encryptValueIfRequired(sdkInstance, stat.statsJson.toString())
        )
        values.put("version", stat.version)
        return values
    }

    /**
     * Maps TestInApp set of data points to key-value pairs
     */
    fun testInAppEventToContentValues(eventEntity: TestInAppEventEntity): ContentValues {
        sdkInstance.logger.log {
            "$tag testInAppEventToContentValues(): $eventEntity"
        }
        return ContentValues().apply {
            // Written by column name here, but testInAppDataPointFromCursor reads by index (_id 0,
            // gtime 1, campaign_id 2, details 3), so the read projection must follow that order.
            put("gtime", eventEntity.time)
            put("details", eventEntity.details)
            put("campaign_id", eventEntity.campaignId)
        }
    }

    /**
     * Map TestInApp from cursor data
     */

    fun testInAppDataPointFromCursor(cursor: Cursor): TestInAppEventEntity {
        sdkInstance.logger.log {
            "$tag testInAppDataPointFromCursor():"
        }
        return TestInAppEventEntity(
            _id = cursor.getLong(0),
            details = cursor.getString(3),
            time = cursor.getLong(1),
            campaignId = cursor.getString(2)
        )
    }

    /**
     * Maps TestInApp set of batch data to key-value pairs
     */
    fun testInAppBatchToContentValues(batchEntity: TestInAppBatchEntity): ContentValues {
        sdkInstance.logger.log {
            "$tag testInAppBatchToContentValues(): $batchEntity"
        }
        return ContentValues().apply {
            // The payload is serialized with defaultJsonSerializer and cast to JsonObject, so it
            // must encode to a JSON object or the cast throws.
            val batchJson =
                defaultJsonSerializer.encodeToJsonElement(batchEntity.payload) as JsonObject
            put(
                "batch_data",
                context.encryptValueIfRequired(sdkInstance, batchJson.toString())
            )
            put("bid", batchEntity.batchId)
        }
    }

    /**
     * Map TestInApp batch data from cursor data
     */

    fun batchDataFromCursor(cursor: Cursor): TestInAppBatchEntity {
        sdkInstance.logger.log {
            "$tag batchDataFromCursor():"
        }
        // Column 1 is decrypted, then decoded with the same serializer used on write; column 2
        // holds the bid.
        return TestInAppBatchEntity(
            _id = cursor.getLong(0),
            payload = defaultJsonSerializer.decodeFromString(
                context.decryptValueIfRequired(sdkInstance, cursor.getString(1))
            ),
            batchId = cursor.getString(2)
        )
    }
}
