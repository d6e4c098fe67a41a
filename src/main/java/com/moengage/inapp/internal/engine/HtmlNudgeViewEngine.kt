/*
 * Builds the container for an HTML nudge campaign: a view sized from the nudge style, holding a
 * web view loaded from the campaign's HTML assets, offset by margins and placed by gravity
 * according to the nudge position. Sizes and margins are converted against the device dimensions
 * in the creation metadata. Margins are then widened by the status bar or navigation bar height,
 * depending on position and orientation. Only TOP and the BOTTOM positions are supported; any
 * other position makes the margin step throw, which the margin setter catches and logs.
 */
package com.moengage.inapp.internal.engine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.engine.utils.transformViewDimension
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.HtmlNudgeCampaignPayload
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.style.HtmlNudgeStyle
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.InAppPosition

internal class HtmlNudgeViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    private val nudgePayload: HtmlNudgeCampaignPayload,
    viewCreationMeta: ViewCreationMeta,
) : HtmlViewEngine(context, sdkInstance, nudgePayload, viewCreationMeta) {

    private val tag = "${MODULE_TAG}HtmlNudgeViewEngine"

    override fun createPrimaryContainer(): View {
        sdkInstance.logger.log {
            "$tag createPrimaryContainer(): $viewCreationMeta"
        }
        val containerLayout = RelativeLayout(InAppModuleManager.getCurrentActivity())
        // Unlike the full-screen in-app container, the id comes from the payload.
        containerLayout.id = nudgePayload.containerId
        val viewDimension = getViewDimensions(nudgePayload.htmlNudgeStyle, viewCreationMeta)
        sdkInstance.logger.log {
            "$tag createPrimaryContainer(): Height: ${viewDimension.height} - Width: ${viewDimension.width}"
        }
        // FrameLayout params can carry the gravity set below; width and height come from the style
        // rather than matching the parent.
        val layoutParams = FrameLayout.LayoutParams(
            viewDimension.width,
            viewDimension.height
        )
        containerLayout.layoutParams = layoutParams

        createWebView(
            containerLayout = containerLayout,
            InAppFileManager(
                context = context,
                sdkInstance = sdkInstance
            ).getHtmlAssetsPath(payload.campaignId)
        )
        // Margins and gravity are written to the same params object already attached to the
        // container, so the container picks them up.
        setContainerMargin(
            sdkInstance = sdkInstance,
            layoutParams = layoutParams
        )
        layoutParams.gravity = getLayoutGravityFromPositionForHtmlNudge(
            sdkInstance = sdkInstance,
            position = nudgePayload.position,
        )

        containerLayout.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        return containerLayout
    }

    private fun getViewDimensions(
        style: HtmlNudgeStyle,
        viewCreationMeta: ViewCreationMeta
    ): ViewDimension {
        // Each side is transformed against its own device axis: width against device width, height
        // against device height.
        return ViewDimension(
            width = transformViewDimension(style.width, viewCreationMeta.deviceDimensions.width),
            height = transformViewDimension(style.height, viewCreationMeta.deviceDimensions.height)
        )
    }

    /**
     * Applies the nudge margin, adjusted for the nudge position, to [layoutParams].
     */
    private fun setContainerMargin(
        sdkInstance: SdkInstance,
        layoutParams: FrameLayout.LayoutParams,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag setContainerMargin(): ViewCreationMeta : $viewCreationMeta"
            }
            // Throws for unsupported positions; that is caught below, leaving the params with
            // their default zero margins.
            val transformedMarginSpacing =
                transformMarginForInAppPosition(nudgePayload.htmlNudgeStyle.margin, nudgePayload.position)

            sdkInstance.logger.log {
                "$tag setContainerMargin(): Transformed Margin Spacing : $transformedMarginSpacing"
            }

            layoutParams.setMargins(
                transformedMarginSpacing.left,
                transformedMarginSpacing.top,
                transformedMarginSpacing.right,
                transformedMarginSpacing.bottom
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, e) { "$tag setContainerMargin(): " }
        }
    }

    @Throws(CouldNotCreateViewException::class)
    fun transformMarginForInAppPosition(margin: Margin, position: InAppPosition): Spacing {
        // Converts the style margin into device-based values before any bar heights are added.
        val transformedMargin = transformMargin(viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log {
            "$tag transformMarginForInAppPosition() : Position: $position, Margin: $margin"
        }
        sdkInstance.logger.log {
            "$tag transformMarginForInAppPosition() : widgetBuilderMeta.viewCreationMeta: $viewCreationMeta"
        }
        // Only one of these two is non-zero: the navigation bar height goes to a side in landscape
        // and to the bottom in portrait.
        val navBarHeightForLandscape =
            if (CoreUtils.isLandscapeMode(context)) viewCreationMeta.navigationBarHeight else 0
        val navBarHeightForPortrait =
            if (!CoreUtils.isLandscapeMode(context)) viewCreationMeta.navigationBarHeight else 0
        return when (position) {
            // Top nudges are pushed below the status bar and, in landscape, past the navigation
            // bar on the left: margin left 10 and top 20 with navigation bar 48 and status bar 24
            // in landscape give left 58 and top 44.
            InAppPosition.TOP -> {
                Spacing(
                    left = transformedMargin.left + navBarHeightForLandscape,
                    right = transformedMargin.right,
                    top = transformedMargin.top + viewCreationMeta.statusBarHeight,
                    bottom = transformedMargin.bottom
                )
            }

            // Bottom nudges ignore the status bar and add the navigation bar on the right in
            // landscape or at the bottom in portrait: bottom margin 16 with navigation bar 48 in
            // portrait becomes 64.
            InAppPosition.BOTTOM,
            InAppPosition.BOTTOM_LEFT,
            InAppPosition.BOTTOM_RIGHT -> {
                Spacing(
                    left = transformedMargin.left,
                    right = transformedMargin.right + navBarHeightForLandscape,
                    top = transformedMargin.top,
                    bottom = transformedMargin.bottom + navBarHeightForPortrait
                )
            }

            else -> {
                // Any other position has no margin rule here, so view creation is refused.
                throw CouldNotCreateViewException("Unsupported InApp position: $position")
            }
        }
    }
}
