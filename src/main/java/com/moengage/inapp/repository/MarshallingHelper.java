package com.moengage.inapp.repository;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.inapp.model.StatModel;
import com.moengage.inapp.model.meta.CampaignMeta;
import com.moengage.inapp.model.meta.CampaignState;
import com.moengage.inapp.model.meta.InAppCampaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class containing different methods to marshall and unmarshall pojos to and from DB cursor, sqlite objects.
 */
class MarshallingHelper {

    private static final String TAG = "InApp_4.2.03_MarshallingHelper";

    /**
     * This method marshall the {@link InAppCampaign} object to {@link ContentValues}
     *
     * @param campaign InAppCampaign object
     */
    ContentValues campaignToContentValues(InAppCampaign campaign) {
        ContentValues contentValue = new ContentValues();
        // An id of -1 marks a campaign with no row id, so _id is left out of the values.
        if (campaign._id != -1)
            contentValue.put("_id", campaign._id);

        contentValue.put("campaign_id", campaign.campaignMeta.campaignId);
        contentValue.put("type", campaign.campaignType);
        contentValue.put("status", campaign.status);
        // State and meta are stored as JSON strings and parsed back by cursorToCampaignState and
        // cursorToCampaignMeta.
        contentValue.put("state",
                CampaignState.toJson(campaign.campaignState).toString());
        contentValue.put("priority", campaign.campaignMeta.deliveryControl.priority);
        contentValue.put("last_updated_time", campaign.campaignMeta.lastUpdatedTime);
        contentValue.put("template_type", campaign.campaignMeta.templateType);
        contentValue.put("deletion_time", campaign.deletionTime);
        contentValue.put("last_received_time", campaign.lastReceivedTime);
        contentValue.put("campaign_meta",
                CampaignMeta.toJson(campaign.campaignMeta).toString());
        return contentValue;
    }

    /**
     * This method convert a campaign state object to content values
     *
     * @param campaignState state object
     * @return contentValue
     */
    ContentValues campaignStateToContentValues(CampaignState campaignState) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("state",
                CampaignState.toJson(campaignState).toString());
        return contentValue;
    }

    /**
     * This method marshall a cursor object to a campaign list.
     *
     * @param cursor cursor object
     * @return list of campaigns
     */
    @Nullable
    ArrayList<InAppCampaign> campaignListFromCursor(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<InAppCampaign> campaigns = new ArrayList<>();
            do {
                try {
                    campaigns.add(inAppCampaignFromCursor(cursor));
                } catch (Exception e) {
                    Logger.e(TAG + " campaignListFromCursor() : ", e);
                }
            } while (cursor.moveToNext());
            return campaigns;
        }
        return null;
    }

    /**
     * This method parse a cursor object to  single campaign object
     *
     * @param cursor cursor object
     * @return InApp campaign
     */
    InAppCampaign inAppCampaignFromCursor(Cursor cursor) throws JSONException {
        // Reads columns by position: 0, 2, 3, 8 and 9 here, 1 and 10 for meta, and 4 for state.
        // The query's column order must match these indexes.
        return new InAppCampaign(cursor.getLong(0), cursor.getString(2),
                cursor.getString(3), cursor.getLong(8), cursor.getLong(9),
                cursorToCampaignMeta(cursor),
                cursorToCampaignState(cursor));
    }

    /**
     * This method parse a cursor object to  campaign meta object
     *
     * @param cursor cursor object
     * @return {@link CampaignMeta}
     */
    private CampaignMeta cursorToCampaignMeta(Cursor cursor) throws JSONException {
        String campaignMetaString = cursor.getString(10);

        // A row with no stored meta gets a minimal CampaignMeta that holds only the campaign id
        // from column 1.
        if (MoEUtils.isEmptyString(campaignMetaString)) {
            String campaignId = cursor.getString(1);
            return new CampaignMeta(campaignId, null, 0, 0, null, null, null, null);
        }
        return CampaignMeta.fromJson(new JSONObject(campaignMetaString));
    }

    /**
     * This method parse a cursor object to  campaign state object
     *
     * @param cursor cursor object
     * @return {@link CampaignState}
     */
    private CampaignState cursorToCampaignState(Cursor cursor) throws JSONException {
        // A malformed state string throws JSONException and fails the whole row.
        String stateString = cursor.getString(4);
        return CampaignState.fromJson(new JSONObject(stateString));
    }

    /**
     * this method parse a {@link Cursor} object to campaign id list.
     *
     * @param cursor cursor object contains campaign ids
     * @return list of campaign ids as HashSet
     */
    @Nullable
    HashSet<String> campaignIdsFromCursor(Cursor cursor) {
        // Returns null for a null or empty cursor. Only column 0 is read, and duplicates collapse
        // in the set.
        if (cursor != null && cursor.moveToFirst()) {
            HashSet<String> campaignIds = new HashSet<>();
            do {
                campaignIds.add(cursor.getString(0));
            } while (cursor.moveToNext());
            return campaignIds;
        }
        return null;
    }

    /**
     * This will convert a {@link StatModel} to {@link ContentValues}
     *
     * @param stat stat model
     * @return content value
     */
    ContentValues statToContentValues(StatModel stat) {
        ContentValues contentValues = new ContentValues();
        // An id of -1 marks a stat with no row id, so _id is left out of the values.
        if (stat._id != -1)
            contentValues.put("_id", stat._id);

        contentValues.put("timestamp", stat.timestamp);
        contentValues.put("request_id", stat.requestId);
        contentValues.put("payload", stat.statsJson.toString());
        return contentValues;
    }

    /**
     * This will convert a cursor to {@link StatModel}
     *
     * @param cursor cursor contains the stat model values
     * @return stat model
     */
    StatModel statFromCursor(Cursor cursor) throws JSONException {
        // Expects two longs, then a string, then a JSON payload string at columns 0 to 3;
        // malformed JSON throws.
        return new StatModel(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                new JSONObject(cursor.getString(3)));
    }

    /**
     * this method parse a {@link Cursor} object to a map of campaign id to campaign.
     *
     * @param cursor cursor object contains campaigns
     * @return map of campaign id to campaign
     */
    @Nullable
    Map<String, InAppCampaign> campaignMapFromCursor(Cursor cursor) {
        // Keyed by campaign id, so a later row with the same id replaces an earlier one. Returns
        // null for a null or empty cursor, and failing rows are logged and skipped.
        if (cursor != null && cursor.moveToFirst()) {
            HashMap<String, InAppCampaign> campaignMap = new HashMap<>();
            do {
                try {
                    InAppCampaign campaign = inAppCampaignFromCursor(cursor);
                    if (campaign != null) {
                        campaignMap.put(campaign.campaignMeta.campaignId, campaign);
                    }
                } catch (Exception e) {
                    Logger.e(TAG + " campaignListFromCursor() : ", e);
                }
            } while (cursor.moveToNext());
            return campaignMap;
        }
        return null;
    }
}
