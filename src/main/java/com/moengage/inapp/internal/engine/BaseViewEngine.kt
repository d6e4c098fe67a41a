/*
 * Provides the shared base for engines that build an in-app campaign view from a context, payload
 * and creation metadata. Subclasses implement createInApp and may call setContainerMargin once
 * their container has layout params. In landscape, that call keeps the container clear of the
 * status bar and a side navigation bar. updateStatForCampaign forwards a campaign and reason to
 * the delivery logger of the given SDK instance.
 */
package com.moengage.inapp.internal.engine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.WorkerThread
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta

internal abstract class BaseViewEngine(
    val context: Context,
    val campaignPayload: CampaignPayload,
    val viewCreationMeta: ViewCreationMeta,
) {

    private val tag = "${MODULE_TAG}BaseViewEngine"

    /**
     * Meant to run off the main thread, as the annotation marks; implementations may return null,
     * so callers must handle that.
     */
    @WorkerThread
    abstract fun createInApp(): View?

    fun updateStatForCampaign(
        payload: CampaignPayload,
        reason: String,
        sdkInstance: SdkInstance,
    ) {
        // The delivery logger is looked up per call, so stats go to the logger of the instance
        // passed in, not one held by the engine.
        InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
            .updateStatForCampaign(payload, reason)
    }

    /**
     * In landscape mode, adds margins to [containerLayout] based on the side on which the system bars are shown.
     */
    internal fun setContainerMargin(sdkInstance: SdkInstance, containerLayout: RelativeLayout) {
        try {
            sdkInstance.logger.log {
                "$tag setContainerMargin(): ViewCreationMeta : $viewCreationMeta"
            }

            // Portrait needs no adjustment: no listener is registered, so whatever margins the
            // caller already set stay in place.
            if (!CoreUtils.isLandscapeMode(context)) {
                sdkInstance.logger.log {
                    "$tag setContainerMargin(): Setting Margin not required in Portrait Mode"
                }
                return
            }

            val activity = InAppModuleManager.activity
            if (activity == null) {
                sdkInstance.logger.log {
                    "$tag setContainerMargin() : Activity is null, returning"
                }
                return
            }

            // Margins are not set now but each time insets are dispatched to the activity's decor
            // view; this replaces any listener previously set on that decor view.
            ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView) { view,
                windowInsets ->
                val insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

                // The side is chosen by which edge reports a system-bar inset: insets.right = 96
                // puts navigationBarHeight on the right and statusBarHeight on top; with no side
                // inset only the top margin is kept.
                val actualDimensions = when {
                    insets.right > 0 -> Spacing(
                        left = 0,
                        right = viewCreationMeta.navigationBarHeight,
                        top = viewCreationMeta.statusBarHeight,
                        bottom = 0
                    )

                    insets.left > 0 -> Spacing(
                        left = viewCreationMeta.navigationBarHeight,
                        right = 0,
                        top = viewCreationMeta.statusBarHeight,
                        bottom = 0
                    )

                    else -> Spacing(
                        left = 0,
                        right = 0,
                        top = viewCreationMeta.statusBarHeight,
                        bottom = 0
                    )
                }

                // The cast yields null when the container has no margin-capable layout params, and
                // then no margin is applied.
                val containerMargins =
                    containerLayout.layoutParams as? ViewGroup.MarginLayoutParams

                containerMargins?.setMargins(
                    actualDimensions.left,
                    actualDimensions.top,
                    actualDimensions.right,
                    actualDimensions.bottom
                )

                sdkInstance.logger.log {
                    "$tag setContainerMargin(): Updated InApp Container Margin dimensions : $actualDimensions"
                }

                // Passes the insets on to the default handling so the decor view still processes
                // them after the margin update.
                ViewCompat.onApplyWindowInsets(view, windowInsets)
            }
        } catch (e: Throwable) {
            // Any failure is only logged; the container keeps its existing margins.
            sdkInstance.logger.log(Logger.ERROR, e) { "$tag setContainerMargin(): " }
        }
    }
}
