package com.moengage.inapp.model.enums;

/**
 * the evaluation status code will tell whether a campaign can be displayed
 */
public enum EvaluationStatusCode {
    /**
     * Declaration order fixes ordinal(), so append new codes rather than reorder.
     */
    GLOBAL_DELAY, EXPIRY, INVALID_SCREEN, INVALID_CONTEXT, PERSISTENT, MAX_COUNT, CAMPAIGN_DELAY, BLOCKED_ON_SCREEN, SUCCESS
}
