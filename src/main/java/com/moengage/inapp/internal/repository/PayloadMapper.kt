/*
 * Maps a campaign's meta JSON (as the meta sync stores it) to and from InAppCampaign and its
 * stored CampaignEntity, and the campaign state to and from its stored JSON. Defines the field
 * keys used for in-app campaign meta as shared string constants, plus one validation error
 * message. Internal keys can be used across the module, while the private ones (CID, SHOW_COUNT,
 * LAST_SHOW_TIME, IS_CLICKED) can be used only within this file.
 */
package com.moengage.inapp.internal.repository

import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_TYPE_GENERAL
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_TYPE_SESSION
import com.moengage.inapp.internal.IN_APP_CAMPAIGN_TYPE_SMART
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.IN_APP_TRIGGER_SESSION_CONDITION
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.SIXTY_DAYS_SECONDS
import com.moengage.inapp.internal.model.CampaignEntity
import com.moengage.inapp.internal.model.enums.CampaignSubType
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapping
import com.moengage.inapp.internal.model.meta.CampaignMeta
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.meta.DeliveryControl
import com.moengage.inapp.internal.model.meta.DisplayControl
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.meta.Rules
import com.moengage.inapp.internal.model.meta.Trigger
import com.moengage.inapp.model.CampaignContext
import com.moengage.inapp.model.enums.InAppPosition
import org.json.JSONArray
import org.json.JSONObject

internal const val CAMPAIGN_ID = "campaign_id"
internal const val CAMPAIGN_NAME = "campaign_name"
internal const val EXPIRY_TIME = "expiry_time"
internal const val LAST_UPDATED_TIME = "updated_time"
internal const val DISPLAY_CONTROL = "display"
internal const val TEMPLATE_TYPE = "template_type"
internal const val DELIVERY_CONTROL = "delivery"
internal const val TRIGGER = "trigger"
internal const val CAMPAIGN_CONTEXT = "campaign_context"
internal const val INAPP_TYPE = "inapp_type"
internal const val ORIENTATIONS = "orientations"
internal const val STATUS = "status"
internal const val RULES = "rules"
internal const val SCREEN_NAMES = "screen_names"
internal const val CONTEXTS = "contexts"
private const val CID = "cid"
internal const val PRIORITY = "priority"
internal const val FC_META = "fc_meta"
internal const val IGNORE_GLOBAL_DELAY = "ignore_global_delay"
internal const val MAX_COUNT = "count"
/**
 * MINIMUM_DELAY and DELAY share the same key text, so both name the same field wherever they are
 * read.
 */
internal const val MINIMUM_DELAY = "delay"
private const val SHOW_COUNT = "show_count"
private const val LAST_SHOW_TIME = "last_show_time"
private const val IS_CLICKED = "is_clicked"
internal const val CAMPAIGN_SUB_TYPE = "campaign_sub_type"
internal const val DELAY = "delay"
internal const val POSITION = "position"
internal const val IS_TEST_CAMPAIGN = "is_test_campaign"
/**
 * Error text for a non-intrusive nudge that lacks a position.
 */
internal const val ERROR_POSITION_MANDATORY_FOR_NON_INTRUSIVE =
    "Position is a mandatory param for non-intrusive nudges"
/**
 * Two separate keys: ignore_fc for the global frequency-capping settings, and ignore_fc_count for
 * the count.
 */
internal const val IGNORE_GLOBAL_FREQUENCY_CAPPING_SETTINGS = "ignore_fc"
internal const val IGNORE_FREQUENCY_CAPPING_COUNT = "ignore_fc_count"
internal const val TAGS = "tags"

private const val TAG = "${MODULE_TAG}PayloadMapper"

internal class PayloadMapper {

    /**
     * Maps each stored campaign; one whose meta cannot be read is logged and left out.
     */
    fun entityToCampaign(entities: List<CampaignEntity>): List<InAppCampaign> =
        entities.mapNotNull { entity ->
            try {
                campaignEntityToCampaign(entity)
            } catch (t: Throwable) {
                Logger.print(Logger.ERROR, t) { "$TAG entityToCampaign() : campaign ${entity.campaignId} skipped" }
                null
            }
        }

    fun campaignEntityToCampaign(entity: CampaignEntity): InAppCampaign = InAppCampaign(
        entity.campaignType,
        entity.status,
        entity.deletionTime,
        campaignMetaFromJson(JSONObject(entity.metaPayload)),
        entity.state
    )

    /**
     * A campaign's meta as the meta sync receives it, as a new stored campaign: never shown, kept
     * for sixty days past its expiry. Its type is smart when it has an event trigger and session
     * when the trigger is a session condition.
     */
    fun campaignEntityFromJson(metaJson: JSONObject): CampaignEntity {
        val meta = campaignMetaFromJson(metaJson)
        val type = when {
            meta.trigger == null -> IN_APP_CAMPAIGN_TYPE_GENERAL
            meta.trigger.triggerCondition.has(IN_APP_TRIGGER_SESSION_CONDITION) -> IN_APP_CAMPAIGN_TYPE_SESSION
            else -> IN_APP_CAMPAIGN_TYPE_SMART
        }
        return CampaignEntity(
            -1,
            meta.campaignId,
            type,
            metaJson.getString(STATUS),
            meta.templateType,
            CampaignState(0, 0, false),
            meta.deliveryControl.priority,
            meta.lastUpdatedTime,
            meta.expiryTime + SIXTY_DAYS_SECONDS,
            currentSeconds(),
            metaJson.toString()
        )
    }

    fun campaignMetaFromJson(json: JSONObject): CampaignMeta {
        val display = json.getJSONObject(DISPLAY_CONTROL)
        val rules = display.optJSONObject(RULES)
        val delivery = json.getJSONObject(DELIVERY_CONTROL)
        val fcMeta = delivery.getJSONObject(FC_META)
        val templateType = json.getString(TEMPLATE_TYPE)
        val position = json.optString(POSITION).takeIf { it.isNotEmpty() }?.let { InAppPosition.valueOf(it) }
        if (templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE && position == null) {
            throw IllegalStateException(ERROR_POSITION_MANDATORY_FOR_NON_INTRUSIVE)
        }
        return CampaignMeta(
            campaignId = json.getString(CAMPAIGN_ID),
            campaignName = json.getString(CAMPAIGN_NAME),
            expiryTime = json.getLong(EXPIRY_TIME),
            lastUpdatedTime = json.getLong(LAST_UPDATED_TIME),
            displayControl = DisplayControl(
                Rules(rules?.optJSONArray(SCREEN_NAMES)?.toStringSet(), rules?.optJSONArray(CONTEXTS)?.toStringSet()),
                display.optLong(DELAY, 0)
            ),
            templateType = templateType,
            deliveryControl = DeliveryControl(
                delivery.getLong(PRIORITY),
                FrequencyCapping(
                    fcMeta.getBoolean(IGNORE_GLOBAL_DELAY),
                    fcMeta.getLong(MAX_COUNT),
                    fcMeta.getLong(MINIMUM_DELAY),
                    fcMeta.optBoolean(IGNORE_GLOBAL_FREQUENCY_CAPPING_SETTINGS, false),
                    fcMeta.optBoolean(IGNORE_FREQUENCY_CAPPING_COUNT, false)
                )
            ),
            trigger = json.optJSONObject(TRIGGER)?.let { Trigger(it) },
            campaignContext = json.optJSONObject(CAMPAIGN_CONTEXT)?.let { CampaignContext.fromJson(it) },
            inAppType = json.optString(INAPP_TYPE).takeIf { it.isNotEmpty() }?.let { InAppType.valueOf(it) },
            supportedOrientations = json.getJSONArray(ORIENTATIONS).toStringSet()
                .mapTo(mutableSetOf()) { ScreenOrientation.valueOf(it) },
            campaignSubType = json.optString(CAMPAIGN_SUB_TYPE).takeIf { it.isNotEmpty() }
                ?.let { CampaignSubType.valueOf(it) } ?: CampaignSubType.GENERAL,
            position = position,
            isTestCampaign = json.optBoolean(IS_TEST_CAMPAIGN, false),
            tags = json.optJSONArray(TAGS)?.toStringSet() ?: setOf()
        )
    }

    fun campaignStateToJson(state: CampaignState): JSONObject = JSONObject()
        .put(SHOW_COUNT, state.showCount)
        .put(LAST_SHOW_TIME, state.lastShowTime)
        .put(IS_CLICKED, state.isClicked)

    fun campaignStateFromJson(json: JSONObject): CampaignState = CampaignState(
        json.getLong(SHOW_COUNT),
        json.getLong(LAST_SHOW_TIME),
        json.getBoolean(IS_CLICKED)
    )

    private fun JSONArray.toStringSet(): Set<String> = (0 until length()).mapTo(mutableSetOf()) { getString(it) }
}
