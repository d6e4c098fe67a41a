package com.moengage.inapp.internal

import android.app.Activity
import android.view.View
import androidx.annotation.WorkerThread
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta

/**
 * Base for engines that build an in-app view; subclasses may override activity and
 * viewCreationMeta.
 */
internal abstract class BaseViewEngine(
    open val activity: Activity,
    val campaignPayload: CampaignPayload,
    open val viewCreationMeta: ViewCreationMeta
) {

    /**
     * Creates and returns the view of an in-app message, or null if creation failed.
     */
    @WorkerThread
    abstract fun createInApp(): View?
}
