/*
 * Checks each display-eligibility rule on campaigns built in code. `campaign()` builds a campaign
 * whose defaults pass every rule, and `status()` sends it through `isCampaignEligibleForDisplay`
 * with a fixed screen, portrait orientation, a global state at time `now` and zero frequency
 * stats. Each test changes one input and checks the status code that comes back. Frequency-cap
 * tests first store their settings through `withSettings`, which writes them to the repository and
 * refreshes the cache. The nudge cache and the scheduled-campaign map live outside the test
 * object, so the tests that fill them remove their entries again at the end.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.content.res.Configuration
import com.moengage.core.internal.model.InAppConfig
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.InAppGlobalState
import com.moengage.inapp.internal.model.enums.CampaignSubType
import com.moengage.inapp.internal.model.enums.CampaignTriggerType
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode.CAMPAIGN_DELAY
import com.moengage.inapp.internal.model.enums.EvaluationStatusCode.SUCCESS
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.internal.model.enums.ScreenOrientation
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapping
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType
import com.moengage.inapp.internal.model.frequencycapping.TagsFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.TimeUnit
import com.moengage.inapp.internal.model.frequencycapping.TriggerFrequencyCapRule
import com.moengage.inapp.internal.model.meta.CampaignMeta
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.meta.DeliveryControl
import com.moengage.inapp.internal.model.meta.DisplayControl
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.meta.Rules
import com.moengage.inapp.model.CampaignContext
import com.moengage.inapp.model.enums.InAppPosition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each rule of the Evaluator on campaigns built in code; every campaign passes all rules but the
 * one a test breaks.
 */
@RunWith(RobolectricTestRunner::class)
class EvaluatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val screen = "com.example.HomeActivity"
    /**
     * Each test object gets a fresh app id from the nanosecond clock, so the repository and cache
     * fetched through `InAppInstanceProvider` for this instance start from a new id.
     */
    private val appId = "evaluator-${System.nanoTime()}"
    /**
     * The one blocked activity name in `InAppConfig` is the screen the opted-out test passes to
     * expect `BLOCKED_ON_SCREEN`.
     */
    private val sdkInstance = SdkInstance(
        InstanceMeta(appId, false),
        InitConfig(appId, "http://127.0.0.1:9", InAppConfig(setOf("com.example.BlockedActivity")))
    )
    private val evaluator = Evaluator(sdkInstance)
    /**
     * Matches the single orientation, PORTRAIT, that every built campaign supports.
     */
    private val portrait = Configuration.ORIENTATION_PORTRAIT
    /**
     * A fixed clock value, passed as the last `InAppGlobalState` argument. The default expiry `now
     * + 1` (10_001) keeps campaigns live, and `now - 1` (9_999) makes them expired.
     */
    private val now = 10_000L
    /**
     * Every stats period maps to a default `FrequencyData`, so a lookup for any period finds an
     * entry.
     */
    private val noStats = FrequencyDataStatsType.entries.associateWith { FrequencyData() }

    /**
     * With no screen or context rules, expiry one tick after `now`, zero count and delay, GENERAL
     * subtype, POP_UP template and portrait only, the tests that expect SUCCESS rely on these
     * defaults. Each test overrides only the field for the rule it breaks.
     */
    private fun campaign(
        id: String = "c", screens: Set<String>? = null, contexts: Set<String>? = null, expiry: Long = now + 1,
        maxCount: Long = 0, minDelay: Long = 0, ignoreGlobalDelay: Boolean = false, ignoreFc: Boolean = false,
        showCount: Long = 0, lastShow: Long = 0, subType: CampaignSubType = CampaignSubType.GENERAL,
        template: String = "POP_UP", position: InAppPosition? = null, tags: Set<String> = emptySet()
    ) = InAppCampaign(
        "general", "ACTIVE", 0,
        CampaignMeta(
            id, id, expiry, 0, DisplayControl(Rules(screens, contexts), 0), template,
            DeliveryControl(1, FrequencyCapping(ignoreGlobalDelay, maxCount, minDelay, ignoreFc)), null, null,
            InAppType.NATIVE, setOf(ScreenOrientation.PORTRAIT), subType, position, false, tags
        ),
        CampaignState(showCount, lastShow, false)
    )

    /**
     * Contexts default to an empty set, not null; null is checked separately for context
     * campaigns. The trigger is SCREEN_LOAD, push permission is off and the global state has zeros
     * before `now`.
     */
    private fun status(
        campaign: InAppCampaign, contexts: Set<String>? = emptySet(), activity: String = screen,
        globalState: InAppGlobalState = InAppGlobalState(0, 0, now), orientation: Int = portrait,
        pushPermission: Boolean = false, trigger: CampaignTriggerType = CampaignTriggerType.SCREEN_LOAD,
        stats: Map<FrequencyDataStatsType, FrequencyData> = noStats
    ): EvaluationStatusCode = evaluator.isCampaignEligibleForDisplay(
        campaign, contexts, activity, globalState, orientation, pushPermission, context, trigger, stats
    )

    /**
     * The cache is refreshed from the repository after the store, so it holds the settings just
     * written.
     */
    private fun withSettings(settings: FrequencyCapSettings) {
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        repository.storeFrequencyCappingSettings(settings)
        InAppInstanceProvider.getCacheForInstance(sdkInstance).updateCache(repository)
    }

    /**
     * Later pairs replace the default entry for the same period, so every other period stays at
     * zero.
     */
    private fun stats(vararg counts: Pair<FrequencyDataStatsType, FrequencyData>) = noStats + counts

    @Test
    fun theAllCampaignsDailyCapAddsUpTheDaysOfItsPeriod() {
        withSettings(FrequencyCapSettings(allCampaigns = TriggerFrequencyCapRule(3, TimeUnit.DAY, 3)))
        // The counts sit on two separate days, and neither day alone reaches 3 while the two
        // together do. The expected all-campaigns limit therefore means counts from separate days
        // of the period are added up.
        val counts = stats(
            FrequencyDataStatsType.DAY_0 to FrequencyData(allCampaigns = 1),
            FrequencyDataStatsType.DAY_2 to FrequencyData(allCampaigns = 2)
        )
        assertEquals(EvaluationStatusCode.FREQUENCY_CAPPING_ALL_CAMPAIGNS_LIMIT_REACHED, status(campaign(), stats = counts))
    }

    @Test
    fun aTriggerCapCountsOnlyItsOwnTrigger() {
        withSettings(FrequencyCapSettings(customEvent = TriggerFrequencyCapRule(1, TimeUnit.SESSION, 1)))
        // Only the custom-event count is set, for the last session.
        val counts = stats(FrequencyDataStatsType.LAST_SESSION to FrequencyData(customEvent = 1))
        assertEquals(
            EvaluationStatusCode.FREQUENCY_CAPPING_CUSTOM_EVENT_TRIGGER_LIMIT_REACHED,
            status(campaign(), trigger = CampaignTriggerType.CUSTOM_EVENT, stats = counts)
        )
        // The same counts under the default SCREEN_LOAD trigger give SUCCESS, so one trigger's
        // count does not limit another trigger.
        assertEquals(SUCCESS, status(campaign(), stats = counts))
    }

    @Test
    fun anAnyTagsCapAppliesToCampaignsSharingATag() {
        withSettings(FrequencyCapSettings(anyTags = TagsFrequencyCapRule(1, TimeUnit.HOUR, 1, listOf("sale"))))
        // Only the any-tags count is set, for the last hour.
        val counts = stats(FrequencyDataStatsType.LAST_HOUR to FrequencyData(anyTags = 1))
        assertEquals(
            EvaluationStatusCode.FREQUENCY_CAPPING_ANY_TAGS_LIMIT_REACHED,
            status(campaign(tags = setOf("sale", "new")), stats = counts)
        )
        // A campaign whose tags do not include "sale" is not held back by the same counts.
        assertEquals(SUCCESS, status(campaign(tags = setOf("new")), stats = counts))
    }

    @Test
    fun aCampaignIgnoringFrequencyCappingShowsPastTheCap() {
        withSettings(FrequencyCapSettings(screenLoad = TriggerFrequencyCapRule(0, TimeUnit.SESSION, 1)))
        // Even with a screen-load rule in place, the `ignoreFc` flag alone yields SUCCESS.
        assertEquals(SUCCESS, status(campaign(ignoreFc = true)))
    }

    @Test
    fun nudgesAreLimitedToThreeOnAScreenAndOnePerPosition() {
        // The nudge cache is keyed by activity name, so a name used by no other test keeps these
        // entries apart.
        val activity = "com.example.NudgeActivity"
        InAppModuleManager.updateVisibleNudgeCache(InAppPosition.TOP, activity)
        val nudge = campaign(template = "NON_INTRUSIVE", position = InAppPosition.TOP)
        // One nudge at TOP already makes the TOP position unavailable.
        assertEquals(EvaluationStatusCode.NUDGE_POSITION_UNAVAILABLE, status(nudge, activity = activity))
        InAppModuleManager.updateVisibleNudgeCache(InAppPosition.BOTTOM, activity)
        InAppModuleManager.updateVisibleNudgeCache(InAppPosition.BOTTOM_LEFT, activity)
        // The nudge is still TOP, whose position is taken, yet the expected code is the on-screen
        // maximum. With three positions filled, the count limit is reported ahead of the position
        // check.
        assertEquals(EvaluationStatusCode.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED, status(nudge, activity = activity))
        // Removes this activity's entries, since the cache is reached through `InAppModuleManager`
        // and not through this test's instance.
        InAppModuleManager.clearNudgesCache(activity)
    }

    @Test
    fun aPushOptInCampaignHasServedItsPurposeOnceNotificationsAreAllowed() = assertEquals(
        EvaluationStatusCode.CAMPAIGN_PURPOSE_SERVED,
        status(campaign(subType = CampaignSubType.PUSH_OPT_IN), pushPermission = true)
    )

    @Test
    fun aCampaignIsNotShownInAnOrientationItDoesNotSupport() = assertEquals(
        EvaluationStatusCode.ORIENTATION_NOT_SUPPORTED,
        status(campaign(), orientation = Configuration.ORIENTATION_LANDSCAPE)
    )

    @Test
    fun noCampaignShowsOnAScreenTheAppOptedOut() = assertEquals(
        EvaluationStatusCode.BLOCKED_ON_SCREEN, status(campaign(), activity = "com.example.BlockedActivity")
    )

    @Test
    fun theGlobalDelayHoldsCampaignsBackUnlessTheyIgnoreIt() {
        // Both calls use this same global state. Only the campaign's `ignoreGlobalDelay` flag
        // differs, and it turns GLOBAL_DELAY into SUCCESS.
        val justShown = InAppGlobalState(900, now - 100, now)
        assertEquals(EvaluationStatusCode.GLOBAL_DELAY, status(campaign(), globalState = justShown))
        assertEquals(SUCCESS, status(campaign(ignoreGlobalDelay = true), globalState = justShown))
    }

    @Test
    fun anExpiredCampaignIsNotShown() =
        assertEquals(EvaluationStatusCode.EXPIRY, status(campaign(expiry = now - 1)))

    @Test
    fun aContextCampaignNeedsOneOfItsContextsSet() {
        val campaign = campaign(contexts = setOf("checkout", "cart"))
        // A context set that shares no entry with the campaign's is rejected.
        assertEquals(EvaluationStatusCode.INVALID_CONTEXT, status(campaign, contexts = setOf("sale")))
        // Null contexts are rejected the same way as a non-matching set.
        assertEquals(EvaluationStatusCode.INVALID_CONTEXT, status(campaign, contexts = null))
        // One shared context out of the campaign's two is enough.
        assertEquals(SUCCESS, status(campaign, contexts = setOf("cart")))
    }

    @Test
    fun aCampaignShownItsMaximumTimesIsNotShownAgain() =
        assertEquals(EvaluationStatusCode.MAX_COUNT, status(campaign(maxCount = 2, showCount = 2)))

    @Test
    fun aCampaignWaitsItsMinimumDelayBetweenShows() =
        assertEquals(CAMPAIGN_DELAY, status(campaign(minDelay = 600, lastShow = now - 300)))

    @Test
    fun theListPicksTheFirstEligibleCampaignSkippingScheduledOnes() {
        // A live activity is registered before the list is evaluated.
        InAppModuleManager.registerActivity(Robolectric.buildActivity(Activity::class.java).get())
        val cache = InAppInstanceProvider.getCacheForInstance(sdkInstance)
        val payload = CampaignPayload(
            "scheduled", "scheduled", "POP_UP", 0, JSONObject(), CampaignContext("scheduled", JSONObject(), emptyMap()),
            InAppType.NATIVE, emptySet()
        )
        // Puts a pending entry for id "scheduled", with a 60-delay job that does nothing. The
        // campaign with that id is then expected to be skipped.
        cache.scheduledCampaigns["scheduled"] = DelayedInAppData(payload, DelayedInAppHandler.schedule(60) {})
        // The order decides the pick. "scheduled" is skipped and "expired" fails its expiry, so
        // "first" wins even though "second" is also eligible.
        val list = listOf(campaign("scheduled"), campaign("expired", expiry = now - 1), campaign("first"), campaign("second"))
        val picked = evaluator.getEligibleCampaignFromList(
            list, InAppGlobalState(0, 0, now), emptySet(), context, CampaignTriggerType.SCREEN_LOAD
        )
        assertEquals("first", picked?.campaignMeta?.campaignId)
        // Removes the entry and cancels its future, so the pending job does not outlive the test
        // in the shared map.
        cache.scheduledCampaigns.remove("scheduled")?.scheduledFuture?.cancel(false)
    }

    @Test
    fun showInAppWaitsForTheOrientationItWasFirstCalledInOnThisScreen() {
        // With no screen recorded yet (null name, -1 orientation), the in-app may show.
        assertTrue(evaluator.canShowInAppOnScreen(ScreenData(null, -1), screen, portrait))
        // With the screen recorded in portrait, the same screen in landscape is refused.
        assertFalse(evaluator.canShowInAppOnScreen(ScreenData(screen, portrait), screen, Configuration.ORIENTATION_LANDSCAPE))
    }
}
