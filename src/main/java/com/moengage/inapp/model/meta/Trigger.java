/*
 * Wraps a trigger's primary condition and converts it to and from JSON under the key
 * primary_condition. fromJson builds a trigger only when that object carries a non-empty
 * action_name. toJson and toString swallow errors, returning null or falling back to Object's
 * text.
 */
package com.moengage.inapp.model.meta;

import androidx.annotation.Nullable;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
    private static final String TAG = "Trigger";
    private static final String PRIMARY_CONDITION = "primary_condition";
    private static final String ACTION_NAME = "action_name";

    public final TriggerCondition primaryCondition;


    public Trigger(TriggerCondition primaryCondition) {
        this.primaryCondition = primaryCondition;
    }

    @Nullable
    public static Trigger fromJson(@Nullable JSONObject triggerJson) throws JSONException {
        if (triggerJson == null) return null;
        // A missing primary_condition, or a missing or empty action_name, gives null rather than
        // an error. For example, {"primary_condition":{"action_name":""}} returns null. A
        // primary_condition that isn't an object throws JSONException to the caller.
        if (triggerJson.has(PRIMARY_CONDITION)
                && triggerJson.getJSONObject(PRIMARY_CONDITION).has(ACTION_NAME)
                && !MoEUtils.isEmptyString(triggerJson.getJSONObject(PRIMARY_CONDITION).getString(ACTION_NAME)))
            return new Trigger(TriggerCondition.fromJson(
                    triggerJson.getJSONObject(PRIMARY_CONDITION)));
        return null;
    }

    @Nullable
    public static JSONObject toJson(@Nullable Trigger trigger) {
        try {
            if (trigger == null) return null;
            JSONObject triggerJson = new JSONObject();
            JSONObject primaryCondition = TriggerCondition.toJson(trigger.primaryCondition);
            triggerJson.put(PRIMARY_CONDITION, primaryCondition);
            return triggerJson;
        } catch (Exception e) {
            Logger.e(TAG + " toJson() : Exception ", e);
        }
        return null;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = toJson(this);
            if (jsonObject != null) {
                // Indents by four spaces; a null result from toJson falls through to Object's
                // toString.
                return jsonObject.toString(4);
            }
        } catch (JSONException ignored) {
        }
        return super.toString();
    }
}
