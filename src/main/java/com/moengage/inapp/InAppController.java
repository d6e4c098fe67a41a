package com.moengage.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.Event;
import com.moengage.core.ConfigurationProvider;
import com.moengage.core.Logger;
import com.moengage.core.MoEConstants;
import com.moengage.core.MoEUtils;
import com.moengage.core.Properties;
import com.moengage.core.RemoteConfig;
import com.moengage.core.SdkConfig;
import com.moengage.core.executor.TaskManager;
import com.moengage.inapp.listeners.InAppMessageListener;
import com.moengage.inapp.model.CampaignPayload;
import com.moengage.inapp.model.MoEInAppCampaign;
import com.moengage.inapp.model.SelfHandledCampaign;
import com.moengage.inapp.model.enums.EvaluationStatusCode;
import com.moengage.inapp.model.enums.StateUpdateType;
import com.moengage.inapp.model.meta.InAppCampaign;
import com.moengage.inapp.model.style.ContainerStyle;
import com.moengage.inapp.repository.remote.FetchMetaTask;
import com.moengage.inapp.tasks.ShowInAppTask;
import com.moengage.inapp.tasks.ShowSelfHandledInAppTask;
import com.moengage.inapp.tasks.ShowTestInAppTask;
import com.moengage.inapp.tasks.ShowTriggerInAppTask;
import com.moengage.inapp.tasks.UpdateCampaignStateTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Process-wide singleton that tracks the foreground activity, the sync state and pending explicit
 * show requests, and attaches in-app views to the activity window.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class InAppController {

    private static final String TAG = InAppConstants.MODULE_TAG + "InAppController";
    private static volatile InAppController instance = null;
    /**
     * The object to refer to the current activity where the in-app will be shown.
     */
    private WeakReference<Activity> currentActivity = null;
    /**
     * Flag indicating the current state of lifecycle manager
     * for {@code false} no activity is in the foreground.
     * for {@code true} an activity has started.
     **/
    private AtomicBoolean inAppManagerState;
    private boolean isInAppSynced = false;
    private boolean isShowInAppPending = false;
    private boolean isSelfHandledInAppPending = false;
    private boolean isInAppShowing = false;
    public Handler mainThreadHandler;
    private List<Event> pendingTriggerEvents;
    private SyncCompleteObservable syncObservable;
    private ScheduledExecutorService scheduledExecutorService;

    private InAppController() {
        inAppManagerState = new AtomicBoolean();
        mainThreadHandler = new Handler(Looper.getMainLooper());
        pendingTriggerEvents = new ArrayList<>();
        syncObservable = new SyncCompleteObservable();
        visibleOrProcessingNudge = new HashSet<>();
    }

    /**
     * Lazily created once; the second null check under the class lock keeps two racing first calls
     * from building two controllers.
     */
    public static InAppController getInstance() {
        if (instance == null) {
            synchronized (InAppController.class) {
                if (instance == null) {
                    instance = new InAppController();
                }
            }
        }
        return instance;
    }

    /**
     * Registers an activity with the controller.
     * The activity reference is stored, and the controller is marked as active.
     *
     * @param activity The activity to register.
     */
    void registerActivity(Activity activity) {
        updateCurrentActivityContext(activity);

        /* Set the state to true in case it was set to false earlier. */
        inAppManagerState.set(true);
    }

    /**
     * Unregisters an activity from the controller.
     * This method clears the currentActivity reference and updates the inAppManagerState to false.
     *
     * @param activity The activity to unregister.
     */
    void unRegisterActivity(Activity activity) {
        try {
            Activity activeActivity = getCurrentActivity();
            // Compares class names, not instances. An unregister for an activity of a different
            // class than the current one is ignored, so a late stop of the previous screen does
            // not clear the newer one. Any instance of the same class does clear it.
            if (activeActivity == null
                    || !activeActivity.getClass().getName().equals(activity.getClass().getName())) {
                return;
            }
            /* remove reference to the current activity*/
            updateCurrentActivityContext(null);
            inAppManagerState.set(false);
        } catch (Exception e) {
            Logger.e(TAG + " unRegisterActivity() : ", e);
            /* Set the state to false if an exception occurs. */
            inAppManagerState.set(false);
        }
    }

    /**
     * Updates the current activity context with a weak reference to the provided activity.
     * If the provided activity is null, the current activity context will be cleared.
     *
     * @param activity The activity to set as the current context, or null to clear the context.
     */
    private void updateCurrentActivityContext(Activity activity) {
        // A weak reference keeps the controller from holding a destroyed activity alive. Every
        // read must therefore handle get() returning null.
        if (activity == null)
            currentActivity = null;
        else
            currentActivity = new WeakReference<>(activity);
    }

    @Nullable
    public String getCurrentActivityName() {
        if (currentActivity == null) return null;
        Activity activity = currentActivity.get();
        if (activity == null) return null;
        return activity.getClass().getName();
    }

    /**
     * Attempts to show a self-handled in-app campaign using a {@link TaskManager}.
     * This method initiates the display of self-handled in-apps by starting a {@link ShowSelfHandledInAppTask}.
     *
     * @param context The context in which to show the in-app.
     */
    void tryToShowSelfHandledInApp(Context context) {
        TaskManager.getInstance().startTask(new ShowSelfHandledInAppTask(context));
    }

    /**
     * Checks whether in-apps can be shown based on configuration and other factors.
     *
     * @param context       The {@link Context} used for configuration and operations.
     * @param campaignList  The list of {@link InAppCampaign} objects to evaluate.
     * @return {@code true} if in-apps can be shown, {@code false} otherwise.
     */
    public boolean canShowInAppForConfig(Context context, List<InAppCampaign> campaignList) {
        // Tablet is checked first. Only the landscape rejection is recorded as a campaign stat.
        if (isTablet(context)) {
            Logger.v(TAG + "canShowInAppForConfig() : Cannot show in-app on tablet will return.");
            return false;
        }
        if (isLandscapeMode(context)) {
            Logger.v(TAG
                    + "canShowInAppForConfig() : Cannot show in-app in landscape mode will return");
            StatsLogger.getInstance().logDeviceOrientationNotSupported(campaignList);
            return false;
        }
        return true;
    }

    /**
     * Attempts to show an in-app campaign using a {@link TaskManager}.
     * This method initiates the display of in-apps by starting a {@link ShowInAppTask}.
     *
     * @param context The context in which to show the in-app.
     */
    void tryToShowInApp(Context context) {
        TaskManager.getInstance().startTask(new ShowInAppTask(context));
    }

    /**
     * Check if application is running on a tablet device.
     *
     * @param context A valid Context instance.
     * @return True if the application is running on a tablet device.
     */
    public boolean isTablet(Context context) {
        // The boolean resource is resolved against the current resource configuration, so the
        // result follows the device's qualifiers.
        return context.getResources().getBoolean(R.bool.moeIsTablet);
    }

    /**
     * Check if application is running in landscape orientation.
     *
     * @param context A valid Context instance.
     * @return True if the application is running in landscape orientation.
     */
    public boolean isLandscapeMode(Context context) {
        return context.getResources().getBoolean(R.bool.moeIsLand);
    }

    /**
     * Builds and shows an in-app message based on the provided campaign details and payload.
     *
     * @param context           The {@link Context} used for creating and displaying the in-app message.
     * @param suitableInApp     The {@link InAppCampaign} representing the in-app campaign to show.
     * @param campaignPayload   The {@link CampaignPayload} containing details of the in-app campaign.
     */
    public void buildAndShowInApp(Context context, InAppCampaign suitableInApp, CampaignPayload campaignPayload) {
        // The dimensions are captured once and reused, so building and showing use the same screen
        // measurements.
        ViewCreationMeta viewCreationMeta = new ViewCreationMeta(InAppUtils.getScreenDimension(context), InAppUtils.getStatusBarHeight(context));
        View view = buildInApp(campaignPayload, viewCreationMeta);
        if (view == null) {
            Logger.v(TAG + " buildAndShowInApp() : Could not create view for in-app campaign " + suitableInApp.campaignMeta.campaignId);
            return;
        }
        // Eligibility is checked only after building because the size check needs the measured
        // view.
        if (canShowInApp(context, suitableInApp, view)) {
            showInApp(view, viewCreationMeta, campaignPayload);
        }
    }

    @Nullable
    public View buildInApp(CampaignPayload payload, ViewCreationMeta viewCreationMeta) {
        // The view is inflated against the current foreground activity. Nothing is built when
        // there is none.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Logger.v(TAG + " buildInApp() : Cannot build in-app without activity. Aborting in-app creation");
            return null;
        }
        ViewEngine viewEngine = new ViewEngine(activity, payload, viewCreationMeta);
        return viewEngine.createInApp();
    }

    private void showInApp(View view, ViewCreationMeta viewCreationMeta, CampaignPayload payload) {

        Logger.v(TAG + " showInApp() : Will try to show in-app. Campaign id: " + payload.campaignId);

        Activity activity = getCurrentActivity();

        if (activity == null) {
            Logger.v(TAG + " showInApp() : Cannot show campaign activity reference is null");
            return;
        }
        addInAppToViewHierarchy(activity, view, payload);
    }

    /**
     * Adds the given in-app view to the view hierarchy of the specified activity and schedules auto-dismissal if required.
     *
     * @param currentActivity The current activity where the in-app view will be displayed.
     * @param inAppView The view representing the in-app message.
     * @param campaignPayload The payload containing details about the in-app campaign.
     */
    public void addInAppToViewHierarchy(Activity currentActivity, View inAppView, CampaignPayload campaignPayload) {
        // The status bar is hidden before the view is posted; both steps run on the UI thread in
        // posting order.
        hideStatusBarIfRequired(currentActivity);
        // addView must run on the main thread. isInAppShowing becomes true only when this runnable
        // runs, not when it is posted.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout root = getWindowRoot(currentActivity);
                root.addView(inAppView);
                isInAppShowing = true;
                // The auto-dismiss timer starts only once the view is attached.
                autoDismissInAppIfRequired(root, campaignPayload, inAppView, currentActivity);
                onInAppShown(currentActivity.getApplicationContext(), campaignPayload);
            }
        });
    }

    /**
     * Schedules auto-dismissal of the in-app view if required.
     *
     * @param root The FrameLayout root where the in-app view is added.
     * @param payload The payload containing details about the in-app campaign.
     * @param inAppView The view representing the in-app message.
     * @param currentActivity The current activity where the in-app view is displayed.
     */
    private void autoDismissInAppIfRequired(FrameLayout root, CampaignPayload payload, View inAppView, Activity currentActivity) {
        // dismissInterval is in seconds, and a value of 0 or less disables auto-dismiss. For
        // example, 5 schedules removal after 5000 ms.
        if (payload.dismissInterval > 0) {
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the user already closed the in-app, the view is no longer a child. The
                    // view is not removed again and no auto-dismiss is tracked.
                    if (root.indexOfChild(inAppView) == -1) {
                        Logger.v(TAG + " autoDismissInAppIfRequired() : in-app was closed before being auto dismissed");
                    } else {
                        removeViewFromHierarchy(payload, currentActivity, inAppView);
                        onAutoDismiss(currentActivity.getApplicationContext(), payload);
                    }
                }
            }, payload.dismissInterval  * 1000);
        }
    }

    FrameLayout getWindowRoot(@NonNull Activity activity) {
        // The decor view's root is cast to FrameLayout. A view added there sits above the whole
        // activity content.
        return ((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content)
                .getRootView());
    }

    /**
     * Removes the given in-app view from its parent view hierarchy with an optional exit animation.
     *
     * @param payload The payload containing details about the in-app campaign, including animation settings.
     * @param context The context used for loading animation resources.
     * @param inAppView The view representing the in-app message to be removed.
     */
    @SuppressLint("ResourceType")
    void removeViewFromHierarchy(CampaignPayload payload, Context context, View inAppView) {
        try {
            // Any failure here, including a style of another type or a view with no parent, is
            // caught and logged. The view is then left in place.
            ContainerStyle style = (ContainerStyle) payload.primaryContainer.style;
            // An exit value of -1 means no exit animation.
            if (style.animation != null && style.animation.exit != -1) {
                Animation animation = AnimationUtils.loadAnimation(context, style.animation.exit);
                inAppView.setAnimation(animation);
            }
            ((ViewGroup) inAppView.getParent()).removeView(inAppView);
        } catch (Exception e) {
            Logger.e(TAG + " removeViewFromHierarchy() : ", e);
        }
    }

    /**
     * Determines whether an in-app message can be shown based on various conditions such as current display status, device orientation, and campaign display conditions.
     *
     * @param context The context used for accessing resources and evaluating conditions.
     * @param suitableInApp The in-app campaign to be evaluated for display eligibility.
     * @param inAppView The view representing the in-app message to be displayed.
     * @return {@code true} if the in-app message can be shown; {@code false} otherwise.
     */
    private boolean canShowInApp(Context context, InAppCampaign suitableInApp, View inAppView) {

        // Checks run cheapest first. Each rejection records a distinct stat code against the
        // campaign, and only one in-app is shown at a time.
        if (isInAppShowing) {
            Logger.i(TAG + " canShowInApp() : InApp is already being shown. Cannot show another in-app.");
            StatsLogger.getInstance().updateStatForCampaign(suitableInApp.campaignMeta.campaignId, MoEUtils.currentISOTime(), "IMP_ANTR_CMP_VISB");
            return false;
        }

        if (isLandscapeMode(context)) {
            Logger.i(TAG + " canShowInApp() : Cannot show in-app for config.");
            StatsLogger.getInstance().updateStatForCampaign(suitableInApp.campaignMeta.campaignId, MoEUtils.currentISOTime(), "IMP_ORT_UNSPP");
            return false;

        }

        // Eligibility depends on the current activity name and the stored global state, so it is
        // evaluated at show time rather than at fetch time.
        InAppEvaluator inAppEvaluator = new InAppEvaluator();
        EvaluationStatusCode statusCode = inAppEvaluator.isCampaignEligibleForDisplay(
                suitableInApp,
                MoEHelper.getInstance(context).getAppContext(),
                getCurrentActivityName(),
                InAppInjector.getInstance().getInAppRepository(context).localRepository.getGlobalState()
        );

        if (statusCode != EvaluationStatusCode.SUCCESS) {
            Logger.i(TAG + " canShowInApp() : Cannot show in-app, conditions don't satisfy.");
            StatsLogger.getInstance().logImpressionStageFailure(suitableInApp, statusCode);
            return false;
        }

        // The view is measured without size constraints and compared with the screen. An oversized
        // template is rejected instead of clipped.
        if (InAppUtils.isInAppExceedingScreen(InAppUtils.getUnspecifiedViewDimension(inAppView),
                InAppUtils.getScreenDimension(context))) {
            Logger.i(TAG + " canShowInApp() : Cannot show in-app, view dimensions exceed device dimensions.");
            StatsLogger.getInstance().updateStatForCampaign(suitableInApp.campaignMeta.campaignId, MoEUtils.currentISOTime(), "IMP_HGT_EXD_DEVC");
            return false;
        }

        return true;
    }

    /**
     * Returns whether the in-app messages are synced.
     *
     * @return {@code true} if in-app messages are synced; {@code false} otherwise.
     */
    public boolean isInAppSynced() {
        return isInAppSynced;
    }

    /**
     * Sets the synced state of in-app messages.
     *
     * @param synced {@code true} to indicate that in-app messages are synced; {@code false} otherwise.
     */
    void setInAppSynced(boolean synced) {
        isInAppSynced = synced;
    }

    private boolean isShowInAppPending() {
        return isShowInAppPending;
    }

    void setShowInAppPending(boolean showInAppPending) {
        isShowInAppPending = showInAppPending;
    }

    private boolean isSelfHandledInAppPending() {
        return isSelfHandledInAppPending;
    }

    void setSelfHandledInAppPending(boolean selfHandledInAppPending) {
        isSelfHandledInAppPending = selfHandledInAppPending;
    }

    /**
     * Attempts to show a trigger-based in-app message based on the provided event and context.
     *
     * @param context The context used for displaying in-app messages and accessing the repository.
     * @param event   The {@link Event} that is used to determine if the in-app message should be displayed.
     *                The event name is checked against the list of trigger events in the repository.
     * @see InAppController#getInstance()
     * @see ShowTriggerInAppTask
     * @see Event
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void tryToShowTriggerInAppIfPossible(Context context, Event event) {
        // Events that arrive before the first successful sync are queued rather than dropped. The
        // queue is emptied by clearPendingEvents, which onAppClose calls.
        if (!isInAppSynced) {
            Logger.v(TAG
                    + " tryToShowTriggerInAppIfPossible() : In-App has not synced. Will show try to show trigger in-app after sync, queueing event.");
            pendingTriggerEvents.add(event);
            return;
        }

        Set<String> eventList = InAppInjector.getInstance().getInAppRepository(context).cache.triggerEvents;
        // Only events named in the cached trigger set start a task. When nothing is cached, every
        // event is ignored.
        if (eventList == null
                || !eventList.contains(event.eventName)) {
            return;
        }

        TaskManager.getInstance().startTask(new ShowTriggerInAppTask(context, event));
    }

    /**
     * Initiates a sync task for retrieving in-app messages, if not on a tablet device.
     *
     * @param context The context used for creating the sync task and checking device type.
     * @see FetchMetaTask
     */
    void syncInApps(Context context) {
        try {
            // Tablets skip syncing, since canShowInAppForConfig rejects them anyway.
            if (isTablet(context)) {
                Logger.i("$tag syncInAppIfRequired() : Cannot show in-apps on tablet. No point making a sync request.");
                return;
            }

            /* Create a sync meta and enqueue task. */
            TaskManager.getInstance().addTaskToQueue(new FetchMetaTask(context));
        } catch (Exception e) {
            Logger.i(TAG + " syncInAppIfRequired() : ", e);
        }
    }

    /**
     * Handles the dismissal of an in-app message, including notifying listeners and updating UI state.
     *
     * @param campaignPayload The payload containing details about the in-app campaign that was dismissed.
     */
    void handleDismiss(CampaignPayload campaignPayload) {
        // Clears the showing flag and frees the campaign id from the nudge set, so both this slot
        // and this campaign can be used again.
        isInAppShowing = false;

        removeProcessingNudge(campaignPayload.campaignId);

        // Listeners are called later on the main thread, not synchronously here.
        notifyInAppClosedListeners(campaignPayload);
        /*
         * set the status bar visibility.
         * if the status bar is hidden it will show the status bar
         */
        Activity activity = getCurrentActivity();
        if (activity != null) {
            showStatusBarIfRequired(activity);
        }
    }

    /**
     * Notifies all registered listeners that the in-app message has been shown.
     *
     * @param campaign The payload containing details about the in-app campaign that was shown.
     */
    private void notifyInAppShownListeners(CampaignPayload campaign) {
        final MoEInAppCampaign keyMetaForInApp = new MoEInAppCampaign(campaign.campaignId,
                campaign.campaignName);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                InAppMessageListener listener = MoEInAppHelper.getInstance().getListener();
                listener.onShown(keyMetaForInApp);
            }
        });
    }

    /**
     * Notifies all registered listeners that the in-app message has been closed.
     *
     * @param campaignPayload The payload containing details about the in-app campaign that was closed.
     */
    private void notifyInAppClosedListeners(CampaignPayload campaignPayload) {
        final MoEInAppCampaign keyMetaForInApp = new MoEInAppCampaign(campaignPayload.campaignId,
                campaignPayload.campaignName);

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                InAppMessageListener listener = MoEInAppHelper.getInstance().getListener();
                listener.onClosed(keyMetaForInApp);
            }
        });
    }

    /**
     * Call back for sync success for in-apps.
     *
     * @param context Valid context instance.
     */
    public void onSyncSuccess(Context context) {
        Logger.v(TAG
                + " onSyncSuccess() : Sync successful will try to process pending showInApp if required.");
        // The synced flag is set before observers and pending requests run, so the tasks started
        // below see the synced state.
        setInAppSynced(true);
        syncObservable.onSyncSuccess();
        // When lifecycle callbacks are opted out, only requests made explicitly while unsynced are
        // replayed, and each flag is cleared after its call. Otherwise both kinds of in-app are
        // attempted.
        if (InAppInjector.getInstance().getInAppRepository(context).isLifeCycleCallbackOptedOut()) {
            Logger.v(TAG
                    + " onSyncSuccess() : Lifecycle callbacks is opted out, will check if explicit calls are pending.");
            if (isShowInAppPending()) {
                MoEInAppHelper.getInstance().showInApp(context);
                setShowInAppPending(false);
            }
            if (isSelfHandledInAppPending()) {
                MoEInAppHelper.getInstance().getSelfHandledInApp(context);
                setSelfHandledInAppPending(false);
            }
        } else {
            Logger.v(TAG + " onSyncSuccess() : Lifecycle in-apps are pending, will try to show.");
            tryToShowInApp(context);
            tryToShowSelfHandledInApp(context);
        }

    }

    /**
     * Called when an in-app message is shown.
     *
     * @param context       The application context.
     * @param campaignPayload The in-app campaign that was shown.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void onInAppShown(@NonNull Context context, @NonNull CampaignPayload campaignPayload) {
        trackInAppShown(context, campaignPayload.campaignId, campaignPayload.campaignName);
        notifyInAppShownListeners(campaignPayload);
        // The SHOWN state update is queued rather than started, so it follows tasks already
        // queued.
        TaskManager.getInstance().addTaskToQueue(new UpdateCampaignStateTask(context, StateUpdateType.SHOWN, campaignPayload.campaignId));
    }

    /**
     * Logs the primary widget clicked.
     * Calls the interactor method for the action updating.
     *
     * @param context Valid context instance.
     */
    void logPrimaryWidgetClicked(Context context, String campaignId) {
        TaskManager.getInstance().addTaskToQueue(
                new UpdateCampaignStateTask(context, StateUpdateType.CLICKED, campaignId));
    }

    /**
     * Handles the auto-dismissal of an in-app message.
     * This method is called when the in-app message is automatically dismissed based on the specified dismiss interval.
     * The method performs several actions such as notifying listeners, resetting states, and tracking the auto-dismissal event.
     *
     * @param context The context used for performing actions such as tracking events.
     * @param payload The payload containing details about the in-app campaign that is being auto-dismissed.
     */
    private void onAutoDismiss(Context context, CampaignPayload payload) {
        // Shared dismissal handling runs first; auto-dismiss is then tracked as a non-interactive
        // event.
        handleDismiss(payload);
        Properties properties = new Properties();
        properties.addAttribute("campaign_name", payload.campaignName)
                .addAttribute("campaign_id", payload.campaignId)
                .setNonInteractive();
        MoEHelper.getInstance(context).trackEvent(MoEConstants.EVENT_IN_APP_AUTO_DISMISS, properties);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void clearPendingEvents() {
        Logger.v(TAG + " clearPendingEvents() : Will clear pending events.");
        pendingTriggerEvents.clear();
    }

    /**
     * Returns the controller's own list, so callers see and affect the live queue.
     */
    public List<Event> getPendingTriggerEvents() {
        return pendingTriggerEvents;
    }

    /**
     * Returns the current running activity.
     *
     * @return An object of type activity which is currently running
     */
    @Nullable
    public Activity getCurrentActivity() {
        if (currentActivity == null) return null;
        return currentActivity.get();
    }

    public void registerSyncObserver(Observer observer) {
        syncObservable.addObserver(observer);
    }

    public void unregisterSyncObserver(Observer observer) {
        syncObservable.deleteObserver(observer);
    }

    /**
     * Tries to show an in-app message based on the provided bundle which is received via push notification.
     *
     * @param context The application context.
     * @param payload The bundle containing in-app campaign metadata.
     */
    void showInAppFromPush(final Context context, final Bundle payload) {
        try {
            Logger.v(TAG + " showInAppFromPush() : Will try to show inapp from push. Metadata: \n" + payload);
            // The new meta format requires cid; a missing key throws and is caught below. The
            // legacy format carries the campaign id directly, is always treated as a test campaign
            // and uses the default 5-second delay.
            String cid = "";
            boolean isTest = false;
            long timeDelay = 5;
            if (payload.containsKey(MoEConstants.PUSH_EXTRA_INAPP_META)) {
                JSONObject inAppMetaJson = new JSONObject(payload.getString(MoEConstants.PUSH_EXTRA_INAPP_META));
                cid = inAppMetaJson.getString(InAppConstants.PUSH_ATTR_CAMPAIGN_ID);
                isTest = inAppMetaJson.optBoolean(InAppConstants.PUSH_ATTR_IS_TEST_CAMPAIGN, false);
                timeDelay = inAppMetaJson.optLong(InAppConstants.PUSH_ATTR_TRIGGER_DELAY, 5);
            } else if (payload.containsKey(MoEConstants.PUSH_EXTRA_INAPP_LEGACY_META)) {
                cid = payload.getString(MoEConstants.PUSH_EXTRA_INAPP_LEGACY_META);
                isTest = true;
            } else {
                Logger.v(TAG + " showInAppFromPush() : InApp meta data missing cannot show campaign.");
                return;
            }

            if (MoEUtils.isEmptyString(cid)) {
                Logger.v(TAG + " showInAppFromPush() : Cannot show in-app. Campaign id missing.");
                return;
            }

            // The executor is recreated on demand after onAppClose shuts it down.
            if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
                scheduledExecutorService = Executors.newScheduledThreadPool(1);
            }

            final boolean finalIsTest = isTest;
            final String finalCid = cid;
            // The delay is in seconds. Only test campaigns start a task when it elapses.
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    if (finalIsTest) {
                        TaskManager.getInstance().startTask(new ShowTestInAppTask(context, finalCid));
                    }
                }
            }, timeDelay, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.e(TAG + " showInAppFromPush() : ", e);
        }
    }

    void onAppClose(Context context) {
        clearPendingEvents();
        if (scheduledExecutorService != null) {
            // After shutdown no new work is accepted, but delayed tasks already scheduled still
            // run under the executor's default policy.
            scheduledExecutorService.shutdown();
        }
    }

    private void hideStatusBarIfRequired(final Activity activity) {
        /* no need to perform this step if status bar visibility is opted out */
        SdkConfig config = SdkConfig.getConfig();
        // Status bar handling is skipped entirely when the nav bar is opted out in the SDK config.
        if (config.isNavBarOptedOut) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View decorView = activity.getWindow().getDecorView();
                // This replaces every system UI flag on the decor view with FULLSCREEN only.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });
    }

    private void showStatusBarIfRequired(final Activity activity) {
        /* no need to perform this step if status bar visibility is opted out */
        SdkConfig config = SdkConfig.getConfig();
        if (config.isNavBarOptedOut) {
            return;
        }
        if (activity == null) return;

        View decorView = activity.getWindow().getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE clears all system UI flags, not just fullscreen. Unlike hiding,
        // this is not posted and runs on the caller's thread.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void onSelfHandledAvailable(final CampaignPayload payload) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                InAppMessageListener listener = MoEInAppHelper.getInstance().getListener();
                listener.onSelfHandledAvailable(new MoEInAppCampaign(payload.campaignId,
                        payload.campaignName, new SelfHandledCampaign(payload.customPayload,
                        payload.dismissInterval, payload.isCancellable)));
            }
        });
    }

    public boolean isModuleEnabled(Context context) {
        RemoteConfig remoteConfig = RemoteConfig.getConfig();
        // The module is enabled only when the app has not opted out and remote config enables both
        // in-apps and the app.
        return !ConfigurationProvider.getInstance(context).isInAppOptedOut()
                && remoteConfig.isInAppEnabled
                && remoteConfig.isAppEnabled;
    }

    /**
     * Guards selection in getEligibleNudgeView so two concurrent callers cannot pick the same
     * campaign.
     */
    private final Object lock = new Object();
    private Set<String> visibleOrProcessingNudge;

    /**
     * Removes ids already visible or being processed from the caller's map, which mutates it, and
     * picks one eligible campaign. That campaign is marked as processing before the lock is
     * released. The id is freed again in handleDismiss.
     */
    public InAppCampaign getEligibleNudgeView(Context context, Map<String, InAppCampaign> campaigns) {
        synchronized (lock) {
            Logger.v(TAG + " getEligibleNudgeView() : Campaigns Being show or processed: " + visibleOrProcessingNudge);
            if (campaigns == null) return null;
            InAppEvaluator inAppEvaluator = new InAppEvaluator();
            for (String campaignId : visibleOrProcessingNudge) {
                campaigns.remove(campaignId);
            }
            if (campaigns.isEmpty()) return null;
            InAppCampaign campaign = inAppEvaluator.getEligibleCampaignFromList(new ArrayList<>(campaigns.values()),
                    InAppInjector.getInstance().getInAppRepository(context).localRepository.getGlobalState(),
                    MoEHelper.getInstance(context).getAppContext());
            if (campaign == null) return null;
            addProcessingNudge(campaign.campaignMeta.campaignId);
            return campaign;
        }
    }

    public void addProcessingNudge(String campaignId) {
        synchronized (lock) {
            visibleOrProcessingNudge.add(campaignId);
        }
    }

    public void removeProcessingNudge(String campaignId) {
        Logger.v(TAG + " removeProcessingNudge() : Removing campaign from processing list, id: " + campaignId);
        synchronized (lock) {
            visibleOrProcessingNudge.remove(campaignId);
        }
    }

    /**
     * Track event for that is triggered when sdk shows an In-App.
     *
     * @param context Valid context instance.
     * @param campaignId Campaign id of the campaign.
     * @param campaignName Valid campaign name.
     */
    void trackInAppShown(Context context, String campaignId, String campaignName) {
        Properties properties = new Properties();
        properties.addAttribute("campaign_id", campaignId)
                .addAttribute("campaign_name", campaignName)
                .setNonInteractive();
        MoEHelper.getInstance(context).trackEvent(MoEConstants.EVENT_IN_APP_SHOWN, properties);
    }
}
