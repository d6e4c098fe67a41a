/*
 * Builds the background jobs for in-app work. Each function wraps one action in a Job with a fixed
 * tag and a flag, and returns it for the caller to submit. The exceptions are reRenderInApp,
 * showTestInApp and previewInApp, which build their job and submit it to the instance's task
 * handler in one step. Every lambda creates its ViewBuilder or task object, or looks up its
 * per-instance helper in InAppInstanceProvider, only when the job runs, so no state is shared
 * between runs. Both campaign-state jobs use the same tag.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.Context
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.enums.SessionTerminationMeta
import com.moengage.inapp.internal.model.enums.StateUpdateType
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.testinapp.TestInAppCampaignData
import com.moengage.inapp.internal.tasks.AppOpenHandler
import com.moengage.inapp.internal.tasks.ShowTestInApp
import com.moengage.inapp.internal.tasks.UpdateCampaignState
import com.moengage.inapp.model.SelfHandledCampaignData
import com.moengage.inapp.model.enums.InAppPosition
import kotlinx.serialization.json.JsonObject

/**
 * Internal tags can be referenced from elsewhere in the module, while the private ones below can
 * only be referenced inside this file.
 */
internal const val TAG_IN_APP_META_SYNC_TASK = "IN_APP_META_SYNC_TASK"

internal const val TAG_GET_SELF_HANDLED_CAMPAIGNS_TASK = "INAPP_GET_SELF_HANDLED_CAMPAIGNS_TASK"
internal const val TAG_TEST_IN_APP_EVENT_PROCESS_JOB = "TEST_IN_APP_EVENT_PROCESS_JOB"
internal const val TAG_HANDLE_SESSION_CHANGE_TASK = "HANDLE_SESSION_CHANGE_TASK"
private const val TAG_IN_APP_PREVIEW_TASK = "INAPP_PREVIEW_TASK"
private const val TAG_IN_APP_SHOW_TASK = "INAPP_SHOW_TASK"

private const val TAG_IN_APP_SHOW_SELF_HANDLED_TASK = "INAPP_SHOW_SELF_HANDLED_TASK"
private const val TAG_IN_APP_CHECK_TRIGGER_BASED_TASK =
    "INAPP_CHECK_AND_SHOW_TRIGGER_BASED_TASK"
private const val TAG_IN_APP_SHOW_TEST_IN_APP_TASK = "INAPP_SHOW_TEST_INAPP_TASK"
private const val TAG_IN_APP_UPDATE_CAMPAIGN_STATE_TASK = "INAPP_UPDATE_CAMPAIGN_STATE_TASK"
private const val TAG_IN_APP_UPLOAD_STATS_TASK = "INAPP_UPLOAD_STATS_TASK"
private const val TAG_APP_OPEN_TASK = "FETCH_IN_APP_META_TASK"
private const val TAG_RE_RENDER_IN_APP_ON_ORIENTATION_CHANGE =
    "RE_RENDER_INAPP_ON_ORIENTATION_CHANGE"
private const val TAG_SHOW_DELAYED_IN_APP = "SHOW_DELAYED_IN_APP_TASK"
private const val TAG_IN_APP_SHOW_NUDGE_TASK = "INAPP_SHOW_NUDGE_TASK"
private const val TAG_TEST_IN_APP_EVENT_SYNC_TASK = "TEST_IN_APP_EVENT_SYNC_TASK"
private const val TAG_TEST_IN_APP_SESSION_TERMINATION_TASK = "TEST_IN_APP_SESSION_TERMINATION_TASK"
private const val TAG_TEST_IN_APP_SESSION_START_TASK = "TEST_IN_APP_SESSION_START_TASK"
private const val TAG_IN_APP_SHOW_ON_SESSION_CHANGE_TASK = "INAPP_SHOW_ON_SESSION_CHANGE_TASK"
private const val TAG_STORE_DEVICE_LEVEL_FREQUENCY_DATA_TASK =
    "STORE_DEVICE_LEVEL_FREQUENCY_DATA_TASK"
private const val TAG_UPDATE_DEVICE_LEVEL_FREQUENCY_DATA_TASK =
    "UPDATE_DEVICE_LEVEL_FREQUENCY_DATA_TASK"
private const val TAG_SYNC_USER_ACTIVITY_FREQUENCY_DATA_SYNC =
    "SYNC_USER_ACTIVITY_FREQUENCY_DATA_SYNC"

/**
 * The ViewBuilder is created inside the lambda, so it is built when the task handler runs the job,
 * not when the Job object is made. The job is returned without being submitted.
 */
internal fun getShowInAppJob(context: Context, sdkInstance: SdkInstance): Job {
    return Job(TAG_IN_APP_SHOW_TASK, true) {
        ViewBuilder(context, sdkInstance).showGeneralInApp()
    }
}

/**
 * Shows the given campaign through showInAppPreview on a fresh ViewBuilder, using the preview tag.
 */
internal fun getPreviewInAppJob(
    context: Context,
    sdkInstance: SdkInstance,
    campaign: InAppCampaign
): Job {
    return Job(TAG_IN_APP_PREVIEW_TASK, true) {
        ViewBuilder(context, sdkInstance).showInAppPreview(campaign)
    }
}

/**
 * The callback is handed to getSelfHandledInApp, which delivers a single self-handled campaign
 * rather than the list fetched by getSelfHandledInAppsJob.
 */
internal fun getSelfHandledInAppJob(
    context: Context,
    sdkInstance: SdkInstance,
    callback: SelfHandledCallback
): Job {
    return Job(TAG_IN_APP_SHOW_SELF_HANDLED_TASK, true) {
        ViewBuilder(context, sdkInstance).getSelfHandledInApp(callback)
    }
}

/**
 * Pairs each eligible campaign with the event that made it eligible, and passes the whole map to
 * one showTriggeredInApp call. This job passes false as its flag, where the general show job
 * passes true.
 */
internal fun getShowTriggerJob(
    context: Context,
    sdkInstance: SdkInstance,
    eligibleTriggeredCampaigns: Map<InAppCampaign, Event>,
): Job {
    return Job(TAG_IN_APP_CHECK_TRIGGER_BASED_TASK, false) {
        ViewBuilder(context, sdkInstance).showTriggeredInApp(eligibleTriggeredCampaigns)
    }
}

/**
 * Builds a ShowTestInApp for the campaign id each time the job runs and calls show on it.
 */
internal fun getShowTestInAppJob(
    context: Context,
    sdkInstance: SdkInstance,
    campaignId: String
): Job {
    return Job(TAG_IN_APP_SHOW_TEST_IN_APP_TASK, true) {
        ShowTestInApp(context, sdkInstance, campaignId).show()
    }
}

/**
 * Passes false as the last UpdateCampaignState argument, which is what separates this path from
 * the self-handled one below that shares the same tag.
 */
internal fun getUpdateCampaignStatusJob(
    context: Context,
    sdkInstance: SdkInstance,
    updateType: StateUpdateType,
    campaignId: String
): Job {
    return Job(TAG_IN_APP_UPDATE_CAMPAIGN_STATE_TASK, false) {
        UpdateCampaignState(
            context,
            sdkInstance,
            updateType,
            campaignId,
            false
        ).update()
    }
}

/**
 * Takes the campaign id from the self-handled data's campaignData and passes true as the last
 * argument. Otherwise it matches getUpdateCampaignStatusJob, tag included.
 */
internal fun getUpdateSelfHandledCampaignStatusJob(
    context: Context,
    sdkInstance: SdkInstance,
    updateType: StateUpdateType,
    data: SelfHandledCampaignData
): Job {
    return Job(TAG_IN_APP_UPDATE_CAMPAIGN_STATE_TASK, false) {
        UpdateCampaignState(
            context,
            sdkInstance,
            updateType,
            data.campaignData.campaignId,
            true
        ).update()
    }
}

/**
 * Looks up the delivery logger for this SdkInstance when the job runs, then uploads its stats
 * using the given context.
 */
internal fun getUploadStatsJob(context: Context, sdkInstance: SdkInstance): Job {
    return Job(TAG_IN_APP_UPLOAD_STATS_TASK, true) {
        InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance).uploadStats(context)
    }
}

/**
 * Creates a new AppOpenHandler on every run and calls onAppOpen on it.
 */
internal fun getAppOpenJob(
    context: Context,
    sdkInstance: SdkInstance
): Job {
    return Job(TAG_APP_OPEN_TASK, true) {
        AppOpenHandler(
            context,
            sdkInstance
        ).onAppOpen()
    }
}

/**
 * Takes an Activity rather than a Context and passes it, together with the config meta, to the
 * ConfigurationChangeHandler obtained through getInstance.
 */
internal fun getReRenderInAppJob(
    activity: Activity,
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta,
): Job {

    return Job(
        TAG_RE_RENDER_IN_APP_ON_ORIENTATION_CHANGE,
        false
    ) {
        ConfigurationChangeHandler.getInstance().showInAppOnConfigurationChange(
            activity,
            sdkInstance,
            inAppConfigMeta
        )
    }
}

/**
 * Unlike the get functions, this builds the re-render job and submits it at once on the instance's
 * task handler, so the caller gets no Job back.
 */
internal fun reRenderInApp(
    activity: Activity,
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta,
) {
    sdkInstance.taskHandler.execute(
        getReRenderInAppJob(
            activity,
            sdkInstance,
            inAppConfigMeta
        )
    )
}

/**
 * Builds the test in-app job for this campaign id and submits it on the instance's task handler
 * right away.
 */
internal fun showTestInApp(context: Context, sdkInstance: SdkInstance, campaignId: String) {
    sdkInstance.taskHandler.execute(getShowTestInAppJob(context, sdkInstance, campaignId))
}

/**
 * Builds the preview job for the campaign and submits it right away on the instance's task
 * handler.
 */
internal fun previewInApp(context: Context, sdkInstance: SdkInstance, campaign: InAppCampaign) {
    sdkInstance.taskHandler.execute(getPreviewInAppJob(context, sdkInstance, campaign))
}

/**
 * The callback may be null and is passed through unchanged. The payload and trigger type go along
 * with the campaign to showDelayInApp.
 */
internal fun getDelayInAppJob(
    context: Context,
    sdkInstance: SdkInstance,
    campaign: InAppCampaign,
    payload: CampaignPayload,
    callback: SelfHandledCallback?,
    triggerType: CampaignTriggerType,
): Job {
    return Job(
        TAG_SHOW_DELAYED_IN_APP,
        false
    ) {
        ViewBuilder(context, sdkInstance).showDelayInApp(
            campaign,
            payload,
            callback,
            triggerType
        )
    }
}

/**
 * Asks a new ViewBuilder to show a nudge for the requested position.
 */
internal fun getShowNudgeJob(
    context: Context,
    sdkInstance: SdkInstance,
    inAppPosition: InAppPosition
): Job {
    return Job(
        TAG_IN_APP_SHOW_NUDGE_TASK,
        false
    ) {
        ViewBuilder(context, sdkInstance).showNudgeInApp(inAppPosition)
    }
}

/**
 * Fetches the test in-app helper for this instance when the job runs and calls batchAndSyncData
 * with the context.
 */
internal fun getTestInAppEventSyncJob(context: Context, sdkInstance: SdkInstance): Job {
    return Job(
        TAG_TEST_IN_APP_EVENT_SYNC_TASK,
        false
    ) {
        InAppInstanceProvider
            .getTestInAppHelperForInstance(sdkInstance).batchAndSyncData(context)
    }
}

/**
 * Hands the termination meta to the test in-app helper, whose syncAndTerminateSession runs the
 * sync and the termination in that one call.
 */
internal fun getTestInAppSessionTerminationJob(
    context: Context,
    sdkInstance: SdkInstance,
    sessionTerminationMeta: SessionTerminationMeta
): Job {
    return Job(
        TAG_TEST_IN_APP_SESSION_TERMINATION_TASK,
        true
    ) {
        InAppInstanceProvider
            .getTestInAppHelperForInstance(sdkInstance)
            .syncAndTerminateSession(context, sessionTerminationMeta)

    }
}

/**
 * Starts the test session through the instance's controller, passing the campaign data and the
 * attributes JSON unchanged.
 */
internal fun getTestInAppSessionCreationJob(
    context: Context,
    sdkInstance: SdkInstance,
    testInAppCampaignData: TestInAppCampaignData,
    campaignAttributes: JsonObject
): Job {
    return Job(
        TAG_TEST_IN_APP_SESSION_START_TASK,
        true
    ) {
        InAppInstanceProvider
            .getControllerForInstance(sdkInstance)
            .startTestInAppSession(context, testInAppCampaignData, campaignAttributes)
    }
}

/**
 * The plural counterpart of getSelfHandledInAppJob: the callback goes to getSelfHandledInApps,
 * which reports the self-handled campaigns together.
 */
internal fun getSelfHandledInAppsJob(
    context: Context,
    sdkInstance: SdkInstance,
    callback: SelfHandledCampaignsCallback
): Job {
    return Job(
        TAG_GET_SELF_HANDLED_CAMPAIGNS_TASK,
        true
    ) {
        ViewBuilder(context, sdkInstance).getSelfHandledInApps(callback)
    }
}

/**
 * Runs showSessionChangeInApp on a fresh ViewBuilder, under its own tag.
 */
internal fun getShowInAppOnSessionChangeJob(context: Context, sdkInstance: SdkInstance): Job {
    return Job(
        TAG_IN_APP_SHOW_ON_SESSION_CHANGE_TASK,
        true
    ) {
        ViewBuilder(context, sdkInstance).showSessionChangeInApp()
    }
}

/**
 * Delegates to updateAndSyncDeviceLevelFrequencyData. The frequency data and updatedTime are
 * captured when the Job is built, so a job that runs later still uses that earlier time.
 */
internal fun getUpdateDeviceLevelFrequencyDataJob(
    context: Context,
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    updatedTime: Long
): Job {
    return Job(
        TAG_UPDATE_DEVICE_LEVEL_FREQUENCY_DATA_TASK,
        false
    ) {
        updateAndSyncDeviceLevelFrequencyData(
            context,
            sdkInstance,
            frequencyData,
            updatedTime
        )
    }
}
