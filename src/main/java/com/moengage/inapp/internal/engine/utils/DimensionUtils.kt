/*
 * Converts the percentage values in in-app styles (margins, padding, width, height) into pixel
 * sizes measured against a reference dimension, and works out the space left for content.
 * transformViewDimension does every conversion and truncates toward zero. transformMargin and
 * transformPadding apply it to each side, measuring left and right against the reference width and
 * top and bottom against its height. getFullScreenViewDimension uses the margin result on the
 * device size, while getStyleDimensionsToExclude adds border pixels to a size already set aside.
 */
package com.moengage.inapp.internal.engine.utils

import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.InAppContainer
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Padding
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.InAppStyle

/**
 * Provides the dimensions excluding the margin and status bar height.
 *
 * @param viewCreationMeta metadata for view creation.
 * @param primaryContainerStyle style of the primary container.
 * @return dimensions excluding margin and status bar height.
 */
internal fun getFullScreenViewDimension(
    viewCreationMeta: ViewCreationMeta,
    primaryContainerStyle: InAppStyle
): ViewDimension {
    // Margins are percentages of the device size, for example 5.0 of a 1080 px width gives 54 px.
    val spacingMargin = transformMargin(viewCreationMeta.deviceDimensions, primaryContainerStyle.margin)
    // Worked example: width 1080 with 54 px side margins gives 972; height 1920 with no vertical
    // margin and a 72 px status bar gives 1848.
    return ViewDimension(
        viewCreationMeta.deviceDimensions.width - spacingMargin.left - spacingMargin.right,
        viewCreationMeta.deviceDimensions.height - spacingMargin.top - spacingMargin.bottom - viewCreationMeta.statusBarHeight
    )
}

/**
 * Gets the dimensions to exclude: the container's border on both sides added to
 * [containerToExclude].
 *
 * @param container container for which to get the dimensions.
 * @param containerToExclude initial dimensions that should not be counted towards the final width.
 * @param densityScale scale used to convert the border width to pixels.
 */
internal fun getStyleDimensionsToExclude(
    container: InAppContainer,
    containerToExclude: ViewDimension,
    densityScale: Float
): ViewDimension {
    // The cast throws ClassCastException unless the container's style is a ContainerStyle.
    val containerStyle = container.style as ContainerStyle
    var borderWidthPixel = 0
    // A border is counted only when a background is also set; otherwise only containerToExclude is
    // returned.
    if (containerStyle.background != null && containerStyle.border != null) {
        // The scaled width is truncated, so a 1.5 width at density 2.75 gives 4.125, which becomes
        // 4 px.
        borderWidthPixel = (containerStyle.border.width * densityScale).toInt()
    }
    // The border is doubled to cover both sides; a 4 px border plus a 20x30 size to exclude gives
    // 28x38.
    return ViewDimension(
        width = 2 * borderWidthPixel,
        height = 2 * borderWidthPixel
    ).apply {
        width += containerToExclude.width
        height += containerToExclude.height
    }
}

/**
 * Transform padding to spacing
 *
 * @param padding padding to transform
 * @param viewDimension dimension of the container for which padding has to be transformed
 * @return spacing
 */
internal fun transformPadding(padding: Padding, viewDimension: ViewDimension): Spacing = Spacing(
    left = if (padding.left == 0.0) 0 else transformViewDimension(padding.left, viewDimension.width),
    right = if (padding.right == 0.0) 0 else transformViewDimension(padding.right, viewDimension.width),
    top = if (padding.top == 0.0) 0 else transformViewDimension(padding.top, viewDimension.height),
    bottom = if (padding.bottom == 0.0) 0 else transformViewDimension(padding.bottom, viewDimension.height)
)

/**
 * Transform margin to spacing
 *
 * @param viewDimension dimension of the container for which margin has to be transformed
 * @param margin margin to transform
 * @return spacing
 */
internal fun transformMargin(viewDimension: ViewDimension, margin: Margin): Spacing = Spacing(
    left = if (margin.left == 0.0) 0 else transformViewDimension(margin.left, viewDimension.width),
    right = if (margin.right == 0.0) 0 else transformViewDimension(margin.right, viewDimension.width),
    top = if (margin.top == 0.0) 0 else transformViewDimension(margin.top, viewDimension.height),
    bottom = if (margin.bottom == 0.0) 0 else transformViewDimension(margin.bottom, viewDimension.height)
)

/**
 * Transforms a dimension given in percentage to a pixel value relative to [containerReference].
 */
internal fun transformViewDimension(dimension: Double, containerReference: Int): Int =
    ((dimension * containerReference) / 100).toInt()

/**
 * Transforms the width and height in percentage to [Int] values in pixel.
 * A height of -2 (wrap content) is kept as is.
 */
internal fun getViewDimensionsFromPercentage(
    viewDimension: ViewDimension,
    style: InAppStyle
): ViewDimension {
    // Width is always scaled, so 80.0 of 1000 gives 800. Height -2.0 passes through as -2, which
    // callers must not read as pixels.
    return ViewDimension(
        width = transformViewDimension(style.width, viewDimension.width),
        height = if (style.height == -2.0) -2
        else transformViewDimension(style.height, viewDimension.height)
    )
}
