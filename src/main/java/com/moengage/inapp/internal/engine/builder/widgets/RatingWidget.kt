/*
 * Builds an Android rating bar for an in-app widget, choosing between a standard star bar and an
 * icon-based custom bar by the ViewType given at construction. create sizes the bar from the
 * style's percentage width and density-scaled height, applies gravity, margins and an optional
 * border, and returns it to the caller. Only the custom bar gets a change listener. That listener
 * finds the icon for the chosen rating and writes its description into the widget's rating-change
 * action. It then passes that action to ActionHandler, along with the current activity and the
 * inAppView held by this widget.
 */
package com.moengage.inapp.internal.engine.builder.widgets

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.ActionHandler
import com.moengage.inapp.internal.IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.engine.addContentToSetTextAction
import com.moengage.inapp.internal.engine.applyBackgroundToView
import com.moengage.inapp.internal.engine.filterRatingChangeActionFromList
import com.moengage.inapp.internal.engine.getBorder
import com.moengage.inapp.internal.engine.getColor
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.utils.getViewDimensionsFromPercentage
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.components.CustomRatingComponent
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.RatingType
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.model.style.BaseRatingStyle
import com.moengage.inapp.internal.model.style.CustomRatingStyle
import com.moengage.inapp.internal.model.style.RatingStyle
import com.moengage.inapp.internal.widgets.ratingbar.BaseRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar

/**
 * viewType decides which bar create builds and which style type it expects; inAppView is the view
 * passed to ActionHandler when a custom rating changes.
 */
internal class RatingWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val viewType: ViewType,
    private val inAppView: View
) : BaseWidget(widgetBuilderMeta) {

    private val tag = "${MODULE_TAG}RatingWidget"

    override fun create(
        widget: InAppWidget,
        parentOrientation: Orientation,
        toExclude: ViewDimension
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : Will create rating widget: $widget, viewType: $viewType"
        }
        val ratingBar: BaseRatingBar
        val dimension: ViewDimension
        val style: BaseRatingStyle
        // Only ViewType.RATING yields the standard bar; every other viewType takes the custom
        // branch, whose casts to CustomRatingStyle and CustomRatingComponent throw
        // ClassCastException if the widget does not match.
        if (viewType == ViewType.RATING) {
            ratingBar = MoERatingBar(widgetBuilderMeta.context)
            style = widget.component.style as RatingStyle
            ratingBar.setNumStars(style.numberOfRatings)
            // Half steps let the bar land on values such as 2.5; otherwise ratings snap to whole
            // numbers.
            if (style.isHalfStepAllowed) {
                ratingBar.stepSize = 0.5f
            } else {
                ratingBar.stepSize = 1f
            }
            ratingBar.setColor(style.color.getColor())
            // Width is the style's percentage of the device dimensions, and height is realHeight
            // times the density scale, truncated; for example realHeight 40 at density 2.75 gives
            // 110 pixels.
            dimension = ViewDimension(
                width = getViewDimensionsFromPercentage(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    style
                ).width,
                height = (style.realHeight * widgetBuilderMeta.densityScale).toInt()
            )
        } else {
            ratingBar = MoECustomRatingBar(widgetBuilderMeta.context, RatingType.STAR)
            style = widget.component.style as CustomRatingStyle
            ratingBar.setNumStars(style.numberOfRatings)
            // Whole steps keep the rating an integer, which the listener relies on when it indexes
            // ratingIcons with rating.toInt().
            ratingBar.stepSize = 1.0f
            ratingBar.setRatingIcons((widget.component as CustomRatingComponent).ratingIcons)
            dimension = ViewDimension(
                width = getViewDimensionsFromPercentage(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    style
                ).width,
                height = (style.realHeight * widgetBuilderMeta.densityScale).toInt()
            )
            // Only the custom bar gets a listener here, so the standard bar triggers no actions
            // from this class.
            setOnCustomRatingBarChangeListener(ratingBar, widget)
        }
        // Leaves the bar interactive so the user can change the rating.
        ratingBar.setIsIndicator(false)

        // Only NON_INTRUSIVE templates subtract toExclude.width, for example 600 minus 120 leaves
        // 480; other templates ignore toExclude.
        if (widgetBuilderMeta.payload.templateType == IN_APP_TEMPLATE_TYPE_NON_INTRUSIVE) {
            dimension.width -= toExclude.width
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : Campaign dimensions: $dimension"
        }
        val layoutParams = LinearLayout.LayoutParams(dimension.width, dimension.height)
        // Gravity is set against the parent's orientation, so the same style can place the bar
        // differently in horizontal and vertical containers.
        setLayoutGravity(layoutParams, parentOrientation, style)

        val margin = transformMargin(widgetBuilderMeta.viewCreationMeta.deviceDimensions, style.margin)
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)

        ratingBar.layoutParams = layoutParams

        // A drawable is always built and applied; only its border depends on the style, and no
        // fill colour is set here.
        val drawable = GradientDrawable()
        if (style.border != null) {
            getBorder(style.border, drawable, widgetBuilderMeta.densityScale)
        }
        ratingBar.applyBackgroundToView(drawable)

        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag create() : widget: $widget creation completed"
        }
        return ratingBar
    }

    private fun setOnCustomRatingBarChangeListener(
        ratingBar: MoECustomRatingBar,
        widget: InAppWidget
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag setOnCustomRatingBarChangeListener() : "
        }
        // Runs on every rating change; any throwable inside is caught and logged at level 1, so a
        // failure never leaves the listener.
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            try {
                widgetBuilderMeta.sdkInstance.logger.log {
                    "$tag setOnCustomRatingBarChangeListener() : onRatingChanged() : rating: $rating"
                }

                // Without a rating-change action there is nothing to run, so the change is only
                // logged.
                val ratingChangeAction = widget.actions.filterRatingChangeActionFromList()

                if (ratingChangeAction == null) {
                    widgetBuilderMeta.sdkInstance.logger.log {
                        "$tag setOnCustomRatingBarChangeListener() onRatingChanged() : rating change action is null."
                    }
                    return@setOnRatingBarChangeListener
                }

                // ratingIcons is looked up by the whole-number rating, so rating 3.0 reads entry
                // 3; a missing entry stops processing before any action content changes.
                val selectedIcon =
                    (widget.component as CustomRatingComponent).ratingIcons[rating.toInt()]

                if (selectedIcon == null) {
                    widgetBuilderMeta.sdkInstance.logger.log(
                        1
                    ) {
                        "$tag setOnCustomRatingBarChangeListener() : Couldn't find rating icon for rating $rating"
                    }
                    return@setOnRatingBarChangeListener
                }

                // update action content
                addContentToSetTextAction(ratingChangeAction.actions, selectedIcon.description)
                // The bar's accessibility description follows the selected icon and becomes null
                // when that icon has no accessibility data.
                ratingBar.contentDescription = selectedIcon.accessibilityData?.contentDescription
                // ActionHandler needs the activity held by InAppModuleManager; if none is set, the
                // action is not run, although its text content was already updated above.
                val currentActivity = InAppModuleManager.activity
                if (currentActivity == null) {
                    widgetBuilderMeta.sdkInstance.logger.log {
                        "$tag addAction() : Activity is null, Returning"
                    }
                    return@setOnRatingBarChangeListener
                }
                // The in-app view and campaign payload are handed over with the action, so it is
                // performed for this campaign's view.
                ActionHandler(currentActivity, widgetBuilderMeta.sdkInstance)
                    .onActionPerformed(inAppView, ratingChangeAction, widgetBuilderMeta.payload)
            } catch (throwable: Throwable) {
                widgetBuilderMeta.sdkInstance.logger.log(
                    1,
                    throwable
                ) { " $tag setOnCustomRatingBarChangeListener() : " }
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag setOnCustomRatingBarChangeListener() : completed"
        }
    }
}
