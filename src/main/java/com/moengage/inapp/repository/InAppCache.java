/*
 * Holds in-memory copies of general campaigns, primary trigger events and self-handled campaigns.
 * Each is null until updateCache reloads all three together from LocalRepository.
 */
package com.moengage.inapp.repository;

import androidx.annotation.Nullable;

import com.moengage.inapp.model.meta.InAppCampaign;

import java.util.List;
import java.util.Set;

public class InAppCache {

    @Nullable
    public List<InAppCampaign> generalCampaign;
    @Nullable
    public Set<String> triggerEvents;
    @Nullable
    public List<InAppCampaign> selfHandledCampaign;

    public void updateCache(LocalRepository repository) {
        generalCampaign = repository.generalCampaigns();
        triggerEvents = repository.primaryTriggerEvents();
        selfHandledCampaign = repository.selfHandledCampaign();
    }
}
