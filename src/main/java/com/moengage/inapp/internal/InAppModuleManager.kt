/*
 * Tracks which activity is in the foreground and whether a full-screen in-app is showing, and
 * keeps per-activity sets of nudge positions that are either being prepared or already on screen.
 * Lifecycle callbacks (registerActivity, onResume, onCreateActivity, onDestroyActivity,
 * onAppBackground) update the weak activity reference, reset each SDK instance's last screen data
 * when the activity class changes, and clear the nudge caches keyed by activity class name. A
 * nudge position is meant to move from processing to visible: addProcessingNudgePosition records
 * it, then addInAppToViewHierarchy moves it through updateVisibleNudgeCache. All of this state is
 * shared across every SDK instance, so each change fans out to every instance's controller or
 * cache.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.engine.hideSoftKeyBoard
import com.moengage.inapp.internal.exceptions.ActivityInstanceNotFoundException
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.repository.InAppGlobalCache
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper
import com.moengage.inapp.model.enums.InAppPosition
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * This object manages lifecycle callbacks of the InApp Module. Any InApp specific logic
 * related to the lifecycle should be handled here.
 */
internal object InAppModuleManager : AppBackgroundListenerInternal {

    private const val tag = "${MODULE_TAG}InAppModuleManager"

    /**
     * Guards writes to isInAppVisible and the one-time setup in setupOnAppForeground.
     */
    private val lock = Any()

    /**
     * Held for the whole of addInAppToViewHierarchy, so view additions and the cache updates that
     * follow them run one call at a time.
     */
    private val showInAppLock = Any()

    /**
     * Held weakly so this long-lived object does not keep a finished activity in memory; get() can
     * return null once the activity is collected.
     */
    private var currentActivity: WeakReference<Activity>? = null

    private val resetInAppCacheLock = Any()

    private val showInAppStateForInstanceCache = HashSet<String>()

    /**
     * State variable to keep track whether an inApp has been shown or not.
     */
    var isInAppVisible: Boolean = false
        private set

    /**
     * Keyed by activity class name, so all instances of one activity class share a single entry;
     * holds positions whose nudge is being prepared but has not yet been added to a view.
     */
    private val processingNonIntrusiveNudgePositions = Collections.synchronizedMap(
        HashMap<String, MutableSet<InAppPosition>>()
    )

    /**
     * Keyed by activity class name; holds positions whose nudge has been added to the view
     * hierarchy. hasMaxNudgeDisplayLimitReached counts this set.
     */
    private val visibleNonIntrusiveNudgePositions = Collections.synchronizedMap(
        HashMap<String, MutableSet<InAppPosition>>()
    )

    internal val showNudgeLock = Any()

    /**
     * Read without the lock as a fast path and read again inside the lock in setupOnAppForeground.
     */
    private var hasInitialised = false

    /**
     * This method will register the activity passed. This will also
     * set the activity as the current activity
     */
    fun registerActivity(activity: Activity, fromOnResume: Boolean = false) {
        Logger.print {
            "$tag registerActivity() : ${activity.javaClass.name}, fromOnResume: " +
                "$fromOnResume"
        }
        // This must run before updateCurrentActivityContext, because it compares the previous
        // activity's name with the new one; if the order were swapped, the names would always
        // match and the show state would never reset.
        clearIsShowInAppCalledForInstanceCache(activity)
        updateCurrentActivityContext(activity)

        // onResume passes true, so the launch event is tracked only on registrations that do not
        // come from a resume.
        if (!fromOnResume) {
            TestInAppEventHelper.trackActivityLaunchEvent(activity)
        }

        // Every SDK instance's controller gets a chance to drop in-apps tied to the previous
        // screen context.
        SdkInstanceManager.getAllInstances().forEach {
            InAppInstanceProvider.getControllerForInstance(it.value)
                .removeContextBasedInAppsIfRequired()
        }
    }

    /**
     * This method is responsible for un-registering the activity if it is the current activity.
     */
    fun unRegisterActivity(activity: Activity) {
        try {
            Logger.print { "$tag unRegisterActivity() : ${activity.javaClass.name}" }
            // The reference is cleared only if it still points to this activity, so a late
            // unregister of an old activity cannot wipe out a newer one that registered in the
            // meantime.
            if (currentActivity?.get() == activity) {
                Logger.print { "$tag unRegisterActivity() : setting null" }
                updateCurrentActivityContext(null)
            }
        } catch (throwable: Throwable) {
            Logger.print(Logger.ERROR, throwable) { "$tag unRegisterActivity() : " }
        }
    }

    private fun updateCurrentActivityContext(activity: Activity?) {
        currentActivity = if (activity == null) {
            null
        } else {
            WeakReference(activity)
        }
    }

    val currentActivityName: String?
        get() {
            // Null both when no activity was registered and when the weak reference has been
            // cleared.
            val activity = currentActivity?.get() ?: return null
            val activityName = activity.javaClass.name
            Logger.print { "$tag getCurrentActivityName() : Activity Name: $activityName" }
            return activityName
        }

    val activity: Activity?
        get() = currentActivity?.get()

    /**
     * This method will update the InApp Visibility state.
     * @param isVisible
     * true: if an inApp is being shown
     * false: if an inApp has been dismissed or any other situations that needs to reset the state
     */
    fun updateInAppVisibility(isVisible: Boolean) {
        Logger.print { "$tag updateInAppVisibility(): Visibility State: $isVisible" }
        synchronized(lock) {
            isInAppVisible = isVisible
        }
    }

    /**
     * This method manages adding an inApp to the view hierarchy.
     */
    fun addInAppToViewHierarchy(
        root: FrameLayout,
        view: View,
        payload: CampaignPayload,
        sdkInstance: SdkInstance,
        activityName: String
    ): Boolean {
        synchronized(showInAppLock) {
            return try {
                Logger.print {
                    "$tag addInAppToViewHierarchy(): showing campaign ${payload.campaignId} "
                }
                // Hides the soft keyboard first, using the root's focused child, so the in-app is
                // not drawn under an open keyboard.
                hideSoftKeyBoard(sdkInstance, root.focusedChild)
                root.addView(view)
                // Nudges do not set the single isInAppVisible flag. They are tracked per position
                // instead, so several nudges can share a screen, while any other campaign marks
                // the in-app as visible.
                if (payload.isNudgeCampaign()) {
                    // Only native and HTML nudge payloads carry a position; any other nudge type
                    // throws here, the catch below handles it, and the method returns false.
                    val position = when (payload) {
                        is NativeCampaignPayload -> payload.position
                        is HtmlNudgeCampaignPayload -> payload.position
                        else -> throw IllegalArgumentException("Invalid payload type for " +
                            "Non-Intrusive InApp")
                    }

                    // Moves the position from the processing set to the visible set for the
                    // activity name the caller passed in.
                    updateVisibleNudgeCache(position, activityName)

                    // Recorded under the activity the view was added to, as the position above.
                    InAppInstanceProvider.getCacheForInstance(sdkInstance)
                        .addVisibleNonIntrusiveNudge(
                            payload.campaignId,
                            activityName
                        )
                } else {
                    updateInAppVisibility(true)
                }
                return true
            } catch (throwable: Throwable) {
                // On any failure the method returns false instead of throwing.
                Logger.print(Logger.ERROR) { "$tag addInAppToViewHierarchy(): " }
                false
            }
        }
    }

    /**
     * Resets the show state for all instances if the previous activity is different from the
     * current activity.
     *
     * @param currentActivity  the current activity.
     */
    private fun clearIsShowInAppCalledForInstanceCache(currentActivity: Activity) {
        Logger.print { "$tag clearIsShowInAppCalledForInstanceCache() : " }
        // This still returns the previous activity's name, because the new activity has not been
        // stored yet.
        val lastActivityName = currentActivityName
        val currentActivityName = currentActivity.javaClass.name
        // For example, going from activity A to B resets the state, while registering A again from
        // onResume keeps it.
        if (lastActivityName != currentActivityName) {
            Logger.print {
                "$tag clearIsShowInAppCalledForInstanceCache() : " +
                        "clearing.. $showInAppStateForInstanceCache"
            }
            resetShowInAppShowState()
        }
    }

    private fun resetShowInAppShowState() {
        try {
            // Holding resetInAppCacheLock means concurrent resets from registerActivity and
            // onAppBackground do not interleave across instances.
            synchronized(resetInAppCacheLock) {
                Logger.print { "$tag resetShowInAppShowState() : Resetting show state." }
                SdkInstanceManager.getAllInstances().values
                    .forEach {
                        // Overwrites every instance's last screen data with ScreenData(null, -1).
                        InAppInstanceProvider.getCacheForInstance(it)
                            .updateLastScreenData(ScreenData(null, -1))
                    }
            }
        } catch (throwable: Throwable) {
            Logger.print(Logger.ERROR, throwable) { "$tag resetShowInAppShowState(): " }
        }
    }

    /**
     * Logic that needs to be performed when the SDK is initialised.
     */
    fun setupOnAppForeground() {
        Logger.print { "$tag setupOnAppForeground() : Will setup module if needed." }
        // Double-checked: the first check skips the lock in the common case, and the second check
        // inside the lock stops two threads from both registering the listener.
        if (hasInitialised) {
            return
        }
        synchronized(lock) {
            if (hasInitialised) {
                return
            }
            Logger.print { "$tag setupOnAppForeground() : Starting setup for InApp module" }

            // Registers this object so that onAppBackground is called when the app moves to the
            // background.
            LifecycleManager.addBackgroundListener(this)
            hasInitialised = true
        }
    }

    fun onResume(currentActivity: Activity) {
        Logger.print { "$tag onResume() : ${currentActivity.javaClass.name}" }
        // Same path as a launch, except the activity launch event is not tracked again.
        registerActivity(currentActivity, true)
    }

    /**
     * Callback interface notifies the application has become background
     */
    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        // On background, the configuration-change data and the show state are cleared before each
        // instance's controller is notified.
        ConfigurationChangeHandler.getInstance().clearData()
        resetShowInAppShowState()
        SdkInstanceManager.getAllInstances().values.forEach { instance ->
            InAppInstanceProvider.getControllerForInstance(instance)
                .onAppBackground(context)
        }
    }

    fun isNudgePositionVisible(position: InAppPosition, activityName: String): Boolean {
        // Returns false when the activity has no entry yet.
        val isVisible = visibleNonIntrusiveNudgePositions[activityName]?.contains(position) ?: false
        Logger.print { "$tag isNudgePositionVisible(): $position : $isVisible : $activityName}" }
        return isVisible
    }

    fun isNudgePositionProcessing(position: InAppPosition, activityName: String): Boolean {
        val isProcessing = processingNonIntrusiveNudgePositions[activityName]
            ?.contains(position) ?: false
        Logger.print {
            "$tag isNudgePositionProcessing(): position: $position: isNudgeProcessing: " +
                "$isProcessing"
        }
        return isProcessing
    }

    fun hasMaxNudgeDisplayLimitReached(currentActivityName: String): Boolean {
        // Only visible nudges count toward the limit, not processing ones: with 2 visible
        // positions this returns false, and with 3 it returns true.
        val nudgeStackLimit = 3
        val visibleNudges = visibleNonIntrusiveNudgePositions[currentActivityName] ?: return false
        Logger.print {
            "$tag isNudgePositionProcessing(): visible nudges: ${visibleNudges.size}"
        }
        return visibleNudges.size >= nudgeStackLimit
    }

    @VisibleForTesting
    internal fun updateVisibleNudgeCache(position: InAppPosition, activityName: String) {
        Logger.print {
            "$tag updateVisibleNudgePosition(): position: " +
                "$position activity: $activityName"
        }
        // Removing the position from processing first keeps a shown position out of both sets at
        // the same time.
        processingNonIntrusiveNudgePositions[activityName]?.remove(position)
        // Creates the activity's set on the first position and adds to it afterwards; a set
        // ignores a position that is already there.
        if (visibleNonIntrusiveNudgePositions.containsKey(activityName)) {
            visibleNonIntrusiveNudgePositions[activityName]?.add(position)
        } else {
            visibleNonIntrusiveNudgePositions[activityName] = mutableSetOf(position)
        }
    }

    fun addProcessingNudgePosition(
        position: InAppPosition,
        activityName: String
    ) {
        Logger.print {
            "$tag addProcessingNudgePosition(): position: " +
                "$position activity: $activityName"
        }
        // Same create-or-add pattern as updateVisibleNudgeCache, applied to the processing map.
        if (processingNonIntrusiveNudgePositions.containsKey(activityName)) {
            processingNonIntrusiveNudgePositions[activityName]?.add(position)
        } else {
            processingNonIntrusiveNudgePositions[activityName] = mutableSetOf(position)
        }
    }

    fun removeVisibleNudgePosition(position: InAppPosition, currentActivityName: String) {
        Logger.print {
            "$tag removeVisibleNudgePosition() : Removing from position: $position"
        }
        // Does nothing if the activity has no entry.
        visibleNonIntrusiveNudgePositions[currentActivityName]?.remove(position)
    }

    fun removeProcessingNudgePosition(position: InAppPosition, currentActivityName: String) {
        Logger.print {
            "$tag removeProcessingNudgePosition() : Removing from position: $position"
        }
        processingNonIntrusiveNudgePositions[currentActivityName]?.remove(position)
    }

    fun onCreateActivity(activity: Activity) {
        Logger.print { "$tag onCreateActivity(): ${activity.javaClass.name}" }
        // Cache keys are activity class names, so a newly created instance of the same class would
        // otherwise inherit the nudge state of an earlier instance.
        clearNudgesCache(activity.javaClass.name)
    }

    /**
     * Callback interface notifies the activity has been destroyed
     */
    fun onDestroyActivity(activity: Activity) {
        Logger.print { "$tag onDestroyActivity(): ${activity.javaClass.name}" }

        // Besides the nudge caches, each instance's view handler drops its auto-dismiss entries
        // for this activity.
        clearNudgesCache(activity.javaClass.name)
        SdkInstanceManager.getAllInstances().values.forEach {
            InAppInstanceProvider.getControllerForInstance(it).viewHandler
                .clearAutoDismissCacheForActivity(activity)
        }
    }

    @VisibleForTesting
    internal fun clearNudgesCache(activityName: String) {
        Logger.print { "$tag clearNudgesCache() : Activity name: $activityName" }
        // Clears all four stores keyed by this activity name: processing positions, visible
        // positions, each instance's visible campaigns and the global last-shown nudges.
        processingNonIntrusiveNudgePositions.remove(activityName)
        visibleNonIntrusiveNudgePositions.remove(activityName)
        SdkInstanceManager.getAllInstances().forEach {
            InAppInstanceProvider.getCacheForInstance(it.value).visibleCampaigns.remove(activityName)
        }
        InAppGlobalCache.lastShownNudges.remove(activityName)
    }

    @Throws(IllegalStateException::class)
    fun getNotNullCurrentActivityName(): String = currentActivityName ?: throw IllegalStateException(
        "Current activity name is null"
    )

    @Throws(ActivityNotFoundException::class)
    fun getCurrentActivity(): Activity {
        // Throws ActivityInstanceNotFoundException when no activity is available.
        return currentActivity?.get()
            ?: throw ActivityInstanceNotFoundException("Current Activity is Null")
    }

    /**
     * This method clears the current activity, and configuration handler.
     */
    internal fun clearCachedData() {
        try {
            Logger.print { "$tag clearCachedData() : " }
            // After this, getActivity and getCurrentActivityName return null until the next
            // registerActivity call.
            currentActivity = null
            ConfigurationChangeHandler.clearInstance()
        } catch (throwable: Throwable) {
            Logger.print(Logger.ERROR, throwable) { "$tag clearCachedData() : " }
        }
    }
}
