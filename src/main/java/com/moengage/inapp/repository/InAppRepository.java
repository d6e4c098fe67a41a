/*
 * Sits between callers and the local store, remote API and in-memory cache. fetchInAppCampaignMeta
 * syncs campaign metadata and sync settings into local storage. Payload fetches go to the remote
 * repository and record delivery-failure stats when they fail. onLogout persists stats, clears
 * local data and rebuilds the cache from local storage. Every network method except
 * fetchSelfHandledPayload turns exceptions into false or null.
 */
package com.moengage.inapp.repository;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.core.SdkConfig;
import com.moengage.inapp.StatsLogger;
import com.moengage.inapp.model.CampaignPayload;
import com.moengage.inapp.model.CampaignRequest;
import com.moengage.inapp.model.InAppCampaignResponse;
import com.moengage.inapp.model.InAppMetaRequest;
import com.moengage.inapp.model.InAppMetaResponse;
import com.moengage.inapp.model.TestCampaignResponse;
import com.moengage.inapp.repository.remote.RemoteRepository;

/**
 * Repository is responsible for fetching data from different data sources and can have custom
 * local and  caching logic.
 */
public class InAppRepository {

    private static final String TAG = "InApp_4.2.03_InAppRepository";

    public final LocalRepository localRepository;
    public final RemoteRepository remoteRepository;
    public final InAppCache cache;


    public InAppRepository(LocalRepository localRepository, RemoteRepository remoteRepository, InAppCache cache) {
        this.localRepository = localRepository;
        this.remoteRepository = remoteRepository;
        this.cache = cache;
    }

    @WorkerThread
    public boolean fetchInAppCampaignMeta() {
        try {
            Logger.v(TAG + " fetchCampaignMeta() : Fetching in-app campaign meta");
            InAppMetaRequest inAppMetaRequest = new InAppMetaRequest(localRepository.baseRequest());
            InAppMetaResponse inAppMetaResponse = remoteRepository.fetchCampaignMeta(inAppMetaRequest);
            Logger.v(TAG + " fetchInAppCampaignMeta() : Sync Success: " + inAppMetaResponse.isSyncSuccess);
            Logger.v(TAG + " fetchInAppCampaignMeta() : Sync Interval: " + inAppMetaResponse.syncInterval);
            Logger.v(TAG + " fetchInAppCampaignMeta() : Global Delay: " + inAppMetaResponse.globalDelay);
            // The time is read before the success check but saved only after a successful sync, so
            // a failed sync leaves the last sync time untouched.
            long currentTime = MoEUtils.currentSeconds();
            if (!inAppMetaResponse.isSyncSuccess) return false;
            localRepository.saveLastApiSyncTime(currentTime);
            localRepository.addOrUpdateInApp(inAppMetaResponse.campaignMetaList);
            // A sync interval of zero or less keeps the stored interval. A global delay of zero is
            // saved, while a negative delay keeps the stored one. For example, syncInterval 0 with
            // globalDelay 0 saves only the delay.
            if (inAppMetaResponse.syncInterval > 0)
                localRepository.saveApiSyncInterval(inAppMetaResponse.syncInterval);
            if (inAppMetaResponse.globalDelay >= 0)
                localRepository.saveGlobalDelay(inAppMetaResponse.globalDelay);
            return true;
        } catch (Exception e) {
            Logger.e(TAG + " fetchCampaignMeta() : Exception ", e);
        }
        return false;
    }

    @Nullable
    @WorkerThread
    public CampaignPayload fetchCampaignPayload(CampaignRequest campaignRequest, boolean isPersistent) {
        try {
            Logger.v(TAG + " fetchCampaignPayload() : Will try to fetch campaign payload.");
            InAppCampaignResponse campaignResponse = remoteRepository.fetchCampaignPayload(campaignRequest);
            // Two stats can be recorded for a failed response: DLV_MAND_PARM_MIS when parsing
            // failed, and DLV_API_FLR for any code other than 409 or 200. A 500 with a parsing
            // error records both, while a 409 records at most the parsing stat.
            if (!campaignResponse.isSuccess) {
                if (campaignResponse.hasParsingException) {
                    StatsLogger.getInstance().updateStatForCampaign(campaignRequest.campaignId,
                            MoEUtils.currentISOTime(), "DLV_MAND_PARM_MIS");

                }
                if (campaignResponse.responseCode != 409 && campaignResponse.responseCode != 200) {
                    StatsLogger.getInstance().updateStatForCampaign(campaignRequest.campaignId,
                            MoEUtils.currentISOTime(), "DLV_API_FLR");

                }
                return null;
            }

            // A primaryWidget of -1 is rejected only for non-persistent campaigns; persistent ones
            // pass through without a primary widget. A null payload on success comes back as null.
            if (campaignResponse.campaignPayload != null
                    && campaignResponse.campaignPayload.primaryWidget == -1
                    && !isPersistent) {
                Logger.e(TAG + " fetchCampaignPayload() : Primary widget missing for a campaign, which isn't persistent. Cannot show campaign. ");
                return null;
            }

            return campaignResponse.campaignPayload;
        } catch (Exception e) {
            Logger.e(TAG + " fetchCampaignPayload() : Exception ", e);
        }
        return null;
    }

    private final Object syncObj = new Object();

    public void uploadStats() {

    }

    /**
     * Reads the global SDK config on each call.
     */
    public boolean isLifeCycleCallbackOptedOut() {
        return SdkConfig.getConfig().isLifecycleInAppOptedOut;
    }

    /**
     * This method will delete user specific data from the local DB.
     *
     * @param context Android context
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void onLogout(Context context) {
        // Stats are persisted before clearData wipes local data. The cache is refreshed last so it
        // reflects the emptied store.
        StatsLogger.getInstance().writeStatsToStorage(context);
        uploadStats();
        localRepository.clearData();
        updateCache();
    }

    public void updateCache() {
        cache.updateCache(localRepository);
    }

    @WorkerThread
    @Nullable
    public TestCampaignResponse fetchTestCampaignPayload(String campaignId) {
        try {
            // Builds the request from the base request plus the campaign id; any exception is
            // logged and yields null.
            CampaignRequest campaignRequest = new CampaignRequest(localRepository.baseRequest(), campaignId);
            return remoteRepository.fetchTestCampaign(campaignRequest);
        } catch (Exception e) {
            Logger.e(TAG + " fetchTestCampaignPayload() : Exception ", e);
        }
        return null;
    }

    /**
     * This will fetch self handled campaign payload. Delivery failure stats are recorded for the
     * campaign when the fetch fails.
     *
     * @param campaignRequest the request for the campaign
     * @return {@link CampaignPayload} the payload data
     */
    @Nullable
    @WorkerThread
    public CampaignPayload fetchSelfHandledPayload(CampaignRequest campaignRequest) {
        // Has no try/catch or primary-widget check, so exceptions from the remote call reach the
        // caller. A successful response's payload is returned as is.
        InAppCampaignResponse campaignResponse = remoteRepository.fetchSelfHandledCampaign(campaignRequest);
        if (campaignResponse.isSuccess) {
            return campaignResponse.campaignPayload;
        }
        if (campaignResponse.hasParsingException) {
            StatsLogger.getInstance().updateStatForCampaign(campaignRequest.campaignId,
                    MoEUtils.currentISOTime(), "DLV_MAND_PARM_MIS");

        }
        if (campaignResponse.responseCode != 409 && campaignResponse.responseCode != 200) {
            StatsLogger.getInstance().updateStatForCampaign(campaignRequest.campaignId,
                    MoEUtils.currentISOTime(), "DLV_API_FLR");

        }
        return null;
    }
}
