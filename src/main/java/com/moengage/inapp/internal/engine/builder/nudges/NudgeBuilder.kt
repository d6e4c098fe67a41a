/*
 * Sizes and places the root RelativeLayout of a nudge inside a FrameLayout parent.
 * setPrimaryContainerDimensions picks the size from the display size. For FULLSCREEN it overwrites
 * campaignDimensions with the full-screen size and fills the parent's height. For other sizes it
 * keeps the campaign width and wraps its content in height. It then converts the margin through
 * transformMarginForInAppPosition and applies gravity for the payload position through
 * setLayoutGravity. transformMarginForInAppPosition scales the style margin against device
 * dimensions and pads it for the system bars. Positions other than TOP and the bottom ones raise
 * CouldNotCreateViewException, which escapes setPrimaryContainerDimensions.
 */
package com.moengage.inapp.internal.engine.builder.nudges

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.utils.getFullScreenViewDimension
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.model.enums.InAppPosition

internal open class NudgeBuilder(val widgetBuilderMeta: WidgetBuilderMeta) {

    private val tag = "${MODULE_TAG}NudgeBuilder"

    /**
     * The layoutParams are assigned only at the end, so if the position is unsupported and this
     * throws, containerLayout keeps its old layoutParams.
     */
    @Throws(CouldNotCreateViewException::class)
    fun setPrimaryContainerDimensions(
        containerLayout: RelativeLayout,
        containerStyle: ContainerStyle,
        campaignDimensions: ViewDimension
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag setPrimaryContainerDimensions() : will set primary container dimensions for nudges."
        }
        val nudgeLayoutParams: FrameLayout.LayoutParams
        val displaySize = containerStyle.displaySize

        if (displaySize === DisplaySize.FULLSCREEN) {
            val fullScreenDimension = getFullScreenViewDimension(
                widgetBuilderMeta.viewCreationMeta,
                containerStyle
            )
            widgetBuilderMeta.sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : fullScreen dimension: $fullScreenDimension" }
            // The caller's campaignDimensions object is changed in place, so after this call the
            // caller sees the full-screen width and height.
            campaignDimensions.apply {
                width = fullScreenDimension.width
                height = fullScreenDimension.height
            }
            nudgeLayoutParams =
                FrameLayout.LayoutParams(campaignDimensions.width, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            nudgeLayoutParams =
                FrameLayout.LayoutParams(
                    campaignDimensions.width, ViewGroup.LayoutParams.WRAP_CONTENT
                )
        }
        // For a TOP position the returned top already includes the status bar height, and for a
        // bottom position the bottom includes the navigation bar height.
        val spacingMargin = transformMarginForInAppPosition(
            containerStyle.margin,
            widgetBuilderMeta.payload.position
        )
        setLayoutGravity(
            widgetBuilderMeta.sdkInstance,
            nudgeLayoutParams,
            widgetBuilderMeta.payload.position
        )
        // For TOP the transform above already added the status bar height to the top margin.
        val statusBarHeight = if (widgetBuilderMeta.payload.position == InAppPosition.TOP) 0
            else widgetBuilderMeta.viewCreationMeta.statusBarHeight

        when (displaySize) {
            DisplaySize.FULLSCREEN -> {
                // TOP is OR-ed onto the gravity set by setLayoutGravity, so this must run after
                // that call.
                nudgeLayoutParams.gravity = nudgeLayoutParams.gravity or Gravity.TOP
                // The status bar height is added once: with a transformed top of 10 and a status
                // bar of 24, the top margin is 10 + 24 = 34 for TOP and for the bottom positions.
                nudgeLayoutParams.setMargins(
                    spacingMargin.left, spacingMargin.top + statusBarHeight,
                    spacingMargin.right, spacingMargin.bottom
                )
            }
            DisplaySize.MINIMISED -> {
                nudgeLayoutParams.setMargins(
                    spacingMargin.left, spacingMargin.top + statusBarHeight,
                    spacingMargin.right, spacingMargin.bottom
                )
            }
            else -> {
                // Sizes other than FULLSCREEN and MINIMISED get the converted margins with no
                // extra status bar offset.
                nudgeLayoutParams.setMargins(
                    spacingMargin.left, spacingMargin.top,
                    spacingMargin.right, spacingMargin.bottom
                )
            }
        }
        containerLayout.layoutParams = nudgeLayoutParams
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag setPrimaryContainerDimensions() : "
        }
    }

    @Throws(CouldNotCreateViewException::class)
    fun transformMarginForInAppPosition(
        margin: Margin,
        position: InAppPosition
    ): Spacing {
        // The margin from the style is converted against deviceDimensions before any system bar
        // padding is added.
        val transformedMargin =
            transformMargin(widgetBuilderMeta.viewCreationMeta.deviceDimensions, margin)
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag transformMarginForInAppPosition() : Position: $position"
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag transformMarginForInAppPosition() : widgetBuilderMeta.viewCreationMeta: ${widgetBuilderMeta.viewCreationMeta}"
        }
        // Only the top or bottom edge is padded, never both; left and right pass through
        // unchanged.
        return when (position) {
            InAppPosition.TOP -> {
                Spacing(
                    transformedMargin.left,
                    transformedMargin.right,
                    transformedMargin.top + widgetBuilderMeta.viewCreationMeta.statusBarHeight,
                    transformedMargin.bottom
                )
            }
            // If the transformed bottom is 16 and navigationBarHeight is 48, the bottom becomes
            // 64, which keeps the nudge above the navigation bar.
            InAppPosition.BOTTOM,
            InAppPosition.BOTTOM_LEFT,
            InAppPosition.BOTTOM_RIGHT -> {
                Spacing(
                    transformedMargin.left,
                    transformedMargin.right,
                    transformedMargin.top,
                    transformedMargin.bottom + widgetBuilderMeta.viewCreationMeta.navigationBarHeight
                )
            }
            else -> throw CouldNotCreateViewException("Unsupported InApp position: $position")
        }
    }

}
