package com.moengage.inapp.internal.engine.nudges

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Base for the popup nudges (minimised or fullScreen) built from the payload provided.
 * it does setup the dimensions/position of nudges (not widget)
 */

internal open class NudgeBuilder(
    val sdkInstance: SdkInstance,
    val viewCreationMeta: ViewCreationMeta,
    val payload: NativeCampaignPayload,
    val densityScale: Float
) {
    private val tag = "InApp_8.6.0_NudgeBuilder"


    /**
     * To get the height for fullScreen nudges.
     * height used = deviceHeight - statusBarHeight(if visible) - padding/margins (if provided)
     */

    fun getFullScreenViewDimension(primaryContainerStyle: InAppStyle): ViewDimension {
        // Margins are converted to pixels against the device dimensions.
        val margin = transformMargin(viewCreationMeta.deviceDimensions, primaryContainerStyle.margin)
        // Example: a 1080x2400 device with 16 px margins on each side and a 63 px status bar gives
        // 1048 x 2305.
        return ViewDimension(
            // length excluding padding/margins on horizontal margin/padding
            viewCreationMeta.deviceDimensions.width - margin.left - margin.right,
            // length excluding padding/margins and statBarHeight in case statusBar is visible
            viewCreationMeta.deviceDimensions.height - margin.top - margin.bottom - viewCreationMeta.statusBarHeight
        )
    }

    /**
     * To set the dimensions for primary container
     * height/width depends on the displaySize provided.
     */
    @Throws(CouldNotCreateViewException::class)
    fun setPrimaryContainerDimensions(
        containerLayout: RelativeLayout,
        containerStyle: ContainerStyle,
        campaignDimensions: ViewDimension
    ) {
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : will set primary container dimensions for nudges." }
        val params: FrameLayout.LayoutParams?
        val displaySize = containerStyle.displaySize

        // For fullscreen, the caller's campaignDimensions object is overwritten with the computed
        // full-screen size. Minimised keeps the width passed in.
        if (displaySize == DisplaySize.FULLSCREEN) {
            // setting dimensions for fullScreen nudges
            val fullScreenDimension = getFullScreenViewDimension(containerStyle)
            sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : fullScreen dimension: $fullScreenDimension" }
            campaignDimensions.width = fullScreenDimension.width
            campaignDimensions.height = fullScreenDimension.height
            // Fullscreen height fills the parent. The minimised branch wraps its content instead.
            params = FrameLayout.LayoutParams(
                campaignDimensions.width,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        } else {
            // setting dimensions for minimised nudges
            params = FrameLayout.LayoutParams(
                campaignDimensions.width,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // Throws CouldNotCreateViewException for any position other than TOP or the bottom
        // variants, before any params are applied to the layout.
        val margin = transformMarginForInAppPosition(containerStyle.margin, payload.position)
        setLayoutGravity(sdkInstance, params, payload.position)

        // For FULLSCREEN and MINIMISED the status bar height is added to the top margin here,
        // except for TOP, where transformMarginForInAppPosition already added it.
        val statusBarHeight = if (payload.position == InAppPosition.TOP) 0 else viewCreationMeta.statusBarHeight
        when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                // set gravity top by default
                params.gravity = params.gravity or Gravity.TOP
                // set margin such that it takes full height
                params.setMargins(
                    margin.left,
                    margin.top + statusBarHeight,
                    margin.right,
                    margin.bottom
                )
            }

            DisplaySize.MINIMISED -> params.setMargins(
                margin.left,
                margin.top + statusBarHeight,
                margin.right,
                margin.bottom
            )

            else -> params.setMargins(margin.left, margin.top, margin.right, margin.bottom)
        }
        containerLayout.layoutParams = params
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : " }
    }

    /**
     * Transform margin such that the statusBar/navigationBar (if Visible) is taken into consideration before setting margin.
     * for top/bottom InApps
     */
    @Throws(CouldNotCreateViewException::class)
    fun transformMarginForInAppPosition(margin: Margin, position: InAppPosition): Spacing {
        val transformMargin =
            transformMargin(viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : Position: $position" }
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : viewCreationMeta: $viewCreationMeta" }
        // TOP adds the status bar height to the top margin. The bottom positions add the
        // navigation bar height to the bottom margin, so the nudge clears the system bars.
        return when (position) {
            InAppPosition.TOP -> Spacing(
                transformMargin.left,
                transformMargin.right,
                transformMargin.top + viewCreationMeta.statusBarHeight,
                transformMargin.bottom
            )

            InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM_RIGHT -> {
                Spacing(
                    transformMargin.left,
                    transformMargin.right,
                    transformMargin.top,
                    transformMargin.bottom + viewCreationMeta.navigationBarHeight
                )
            }

            else -> throw CouldNotCreateViewException("Unsupported InApp position: $position")
        }
    }



}
