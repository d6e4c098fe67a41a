/*
 * Holds one SDK instance's in-memory view of in-app state: campaign lists, listeners, screen and
 * test-session data, and the bookkeeping for non-intrusive nudges. updateCache runs on a worker
 * thread and reloads every campaign group from the repository through PayloadMapper, groups nudges
 * by position and resolves push-to-in-app targets; readers then use the lists, whose setters are
 * private. Nudge visibility, processing ids, pending nudge calls, scheduled campaigns and test
 * events live in synchronized collections that callers change in place through the add and remove
 * methods or directly.
 */
package com.moengage.inapp.internal.repository

import androidx.annotation.WorkerThread
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.DelayedInAppData
import com.moengage.inapp.internal.PushToInAppTargetResolver
import com.moengage.inapp.internal.ScreenData
import com.moengage.inapp.internal.getTestInAppCampaign
import com.moengage.inapp.internal.getTestInAppMeta
import com.moengage.inapp.internal.SelfHandledCallback
import com.moengage.inapp.internal.SelfHandledCampaignsCallback
import com.moengage.inapp.internal.groupNudgesByPosition
import com.moengage.inapp.internal.html.InAppWebView
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.pushtoinapp.ActivePushToInApp
import com.moengage.inapp.internal.model.testinapp.TestInAppEvent
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.listeners.InAppLifeCycleListener
import com.moengage.inapp.listeners.OnClickActionListener
import com.moengage.inapp.listeners.SelfHandledAvailableListener
import com.moengage.inapp.model.enums.InAppPosition
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

internal class InAppCache(private val sdkInstance: SdkInstance) {

    /**
     * Empty until the first updateCache, so reads before then find no campaigns rather than null;
     * the same holds for the three lists below.
     */
    var generalCampaign: List<InAppCampaign> = emptyList()
        private set

    var selfHandledCampaign: List<InAppCampaign> = emptyList()
        private set

    var triggerCampaigns: List<InAppCampaign> = emptyList()
        private set

    var sessionTriggeredCampaigns: List<InAppCampaign> = emptyList()
        private set

    /**
     * Push-to-in-app campaigns keyed by the id of the push campaign that targets them.
     */
    var pushToInAppCampaigns: Map<String, List<InAppCampaign>> = emptyMap()
        private set

    /**
     * The push-to-in-app campaign currently armed or shown, if any.
     */
    val activePushToInApp = AtomicReference<ActivePushToInApp?>(null)

    /**
     * Null until updateCache has read it from the repository.
     */
    var frequencyCapSettings: FrequencyCapSettings? = null
        private set

    var selfHandledListener: SelfHandledAvailableListener? = null

    var clickActionListener: OnClickActionListener? = null

    val lifeCycleListeners: MutableList<InAppLifeCycleListener> = mutableListOf()

    var inAppContext = setOf<String>()

    /**
     * Written only by updateLastScreenData.
     */
    var lastScreenData: ScreenData? = null
        private set

    var hasHtmlCampaignSetupFailed = false

    /**
     * The app's customizer, run on each HTML in-app WebView before it is attached.
     */
    var inAppWebViewCustomizer: ((InAppWebView) -> Unit)? = null

    /**
     * The single self handled request waiting on the meta sync. The callback wraps the caller's
     * listener or lambdas and is made for this request only, so it is held strongly until answered.
     */
    var pendingSelfHandledListener: SelfHandledCallback? = null

    /**
     * A var holding a synchronized map, so callers may change entries in place or swap in a new
     * map.
     */
    var scheduledCampaigns: MutableMap<String, DelayedInAppData> =
        Collections.synchronizedMap(mutableMapOf<String, DelayedInAppData>())

    /**
     * Keyed by position and replaced whole on each updateCache with the grouped result, not
     * changed entry by entry.
     */
    var nonIntrusiveNudgeCampaigns: Map<InAppPosition, List<InAppCampaign>> =
        Collections.synchronizedMap(mapOf<InAppPosition, List<InAppCampaign>>())
        private set

    /**
     * Maps an activity name to the ids of nudges shown on it, as filled by
     * addVisibleNonIntrusiveNudge.
     */
    val visibleCampaigns: MutableMap<String, MutableSet<String>> =
        Collections.synchronizedMap<String, MutableSet<String>>(mutableMapOf())

    /**
     * Ids of nudges between addProcessingNonIntrusiveNudge and removeProcessingNonIntrusiveNudge.
     */
    val processingCampaigns: MutableSet<String> = Collections.synchronizedSet<String>(mutableSetOf())

    /**
     * Live synchronized list; iterating it needs a lock on the list.
     */
    val pendingNudgeCalls: MutableList<InAppPosition> = Collections.synchronizedList(mutableListOf<InAppPosition>())

    private val tag = "InApp_8.8.0_InAppCache"

    internal var testInAppMeta: TestInAppMeta? = null

    internal var testInAppCampaign: InAppCampaign? = null

    internal val testInAppEvents = Collections.synchronizedList(mutableListOf<TestInAppEvent>())

    /**
     * Held like pendingSelfHandledListener, for the multiple self handled request.
     */
    var pendingSelfHandledCampaignsListener: SelfHandledCampaignsCallback? = null

    @WorkerThread
    fun updateCache(repository: InAppRepository) {
        // One mapper turns the stored entities of each group into campaigns.
        val campaignMapper = PayloadMapper()
        this.generalCampaign = campaignMapper.entityToCampaign(repository.getGeneralCampaigns())
        this.selfHandledCampaign = campaignMapper.entityToCampaign(repository.getSelfHandledCampaign())
        this.nonIntrusiveNudgeCampaigns =
            groupNudgesByPosition(
                campaignMapper.entityToCampaign(repository.getNonIntrusiveNudgeCampaigns())
            )
        // Resolved with the test meta held before this call, since the meta is only refreshed from
        // the repository at the last step.
        this.testInAppCampaign = getTestInAppCampaign(repository, testInAppMeta, campaignMapper)
        // The trigger entities are read once and passed to both the mapper and the resolver, so
        // the push-to-in-app map is built from the same rows as triggerCampaigns.
        val triggerEntities = repository.getTriggerCampaigns()
        this.triggerCampaigns = campaignMapper.entityToCampaign(triggerEntities)
        // Yields push campaign id to its targeted in-app campaigns.
        this.pushToInAppCampaigns = PushToInAppTargetResolver(sdkInstance).resolve(triggerEntities, triggerCampaigns)
        this.sessionTriggeredCampaigns = campaignMapper.entityToCampaign(repository.getSessionTriggeredCampaigns())
        this.frequencyCapSettings = repository.getFrequencyCappingSettings()
        // Must stay after the test campaign lookup above, which reads the previous meta.
        this.updateTestInAppMetaCache(repository)
    }

    fun updateLastScreenData(screenData: ScreenData) {
        this.lastScreenData = screenData
    }

    fun clearPendingNudgesCalls() {
        pendingNudgeCalls.clear()
    }

    /**
     * Positions queue in call order; clearPendingNudgesCalls drops them all at once.
     */
    fun addToPendingNudgeCall(position: InAppPosition) {
        pendingNudgeCalls.add(position)
    }

    fun updateTestInAppSession(testInAppMeta: TestInAppMeta?) {
        this.testInAppMeta = testInAppMeta
    }

    /**
     * Removes the data points from the test in-app session.
     * */
    fun clearTestInAppEventCache() {
        this.testInAppEvents.clear()
    }

    fun addTestInAppDataPoint(testInAppEvent: TestInAppEvent) {
        this.testInAppEvents.add(testInAppEvent)
    }

    /**
     * The first nudge on an activity creates its set; later ones join it, and a repeated id
     * collapses, so adding "c1" twice on "Main" leaves {"c1"}.
     */
    fun addVisibleNonIntrusiveNudge(campaignId: String, currentActivityName: String) {
        if (visibleCampaigns.containsKey(currentActivityName)) {
            visibleCampaigns[currentActivityName]?.add(campaignId)
        } else {
            visibleCampaigns[currentActivityName] = mutableSetOf(campaignId)
        }
    }

    /**
     * An activity with no entry is ignored; removing its last id leaves an empty set under that
     * name rather than deleting the key.
     */
    fun removeVisibleNonIntrusiveNudge(campaignId: String, activityName: String) {
        Logger.print {
            "$tag removeVisibleNonIntrusiveNudge() : currentActivity: $activityName, campaignId: $campaignId"
        }
        visibleCampaigns[activityName]?.remove(campaignId)
    }

    /**
     * Being a set, adding an id already present changes nothing, and one remove clears it.
     */
    fun addProcessingNonIntrusiveNudge(campaignId: String) {
        processingCampaigns.add(campaignId)
    }

    fun removeProcessingNonIntrusiveNudge(campaignId: String) {
        processingCampaigns.remove(campaignId)
    }

    /**
     * Overwrites the held test meta with whatever the repository reports now.
     */
    @WorkerThread
    fun updateTestInAppMetaCache(inAppRepository: InAppRepository) {
        this.testInAppMeta = getTestInAppMeta(inAppRepository)
    }
}
