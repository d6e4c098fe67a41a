/*
 * Shared constants for the in-app module: a log-tag prefix, campaign status and type strings,
 * template type names, push payload keys and user-facing error messages.
 */
package com.moengage.inapp;

public interface InAppConstants {

    /**
     * Prefix for log tags; classes append their own name to it, such as "InAppController".
     */
    String MODULE_TAG = "InApp_4.2.03_";

    String IN_APP_CAMPAIGN_STATUS_ACTIVE = "ACTIVE";
    String IN_APP_CAMPAIGN_STATUS_IN_ACTIVE = "IN_ACTIVE";
    String IN_APP_CAMPAIGN_TYPE_GENERAL = "general";
    String IN_APP_CAMPAIGN_TYPE_SMART = "smart";

    //Template Types
    String IN_APP_TEMPLATE_TYPE_EMBEDDED = "EMBEDDED";
    String IN_APP_TEMPLATE_TYPE_SELF_HANDLED = "SELF_HANDLED";
    String IN_APP_TEMPLATE_TYPE_POP_UP = "POP_UP";
    String IN_APP_TEMPLATE_TYPE_FULL_SCREEN = "FULL_SCREEN";
    /**
     * 60 days × 24 hours × 60 minutes × 60 seconds = 5,184,000; the product is computed in int,
     * which it fits, before widening to long.
     */
    long SIXTY_DAYS_SECONDS = 60 * 24 * 60 * 60;
    String IN_APP_RATING_ATTRIBUTE = "rating";
    int STATISTICS_BATCH_SIZE = 30;

    //Campaign Push attributes
    String PUSH_ATTR_CAMPAIGN_ID = "cid";
    /**
     * Keys read from the in-app meta JSON carried in a push payload; a missing trigger delay falls
     * back to 5 seconds there.
     */
    String PUSH_ATTR_IS_TEST_CAMPAIGN = "isTest";
    String PUSH_ATTR_TRIGGER_DELAY = "timeDelay";

    String ERROR_MESSAGE_TEST_CAMPAIGN = "Something went wrong. Could not show in-app.\n"
            + " Try again or Contact MoEngage Support.";
    String ERROR_MESSAGE_INAPP_EXCEEDING_DEVICE_DIMENSION = "Created in-app exceeds screen dimensions.\n"
            + " Cannot show in-app, please check and edit the in-app template on MoEngage Dashboard.";
    String ERROR_MESSAGE_UNSUPPORTED_TABLET = "Cannot show in-app on Tablet devices.";
    String ERROR_MESSAGE_UNSUPPORTED_LANDSCAPE_MODE = "Cannot show in-app in landscape mode.";
    String ERROR_MESSAGE_COULD_NOT_CREATE_VIEW = "Something went wrong in creating the in-app view. Cannot show in-app.\n"
            + "Try again or Contact MoEngage Support.\n";
}
