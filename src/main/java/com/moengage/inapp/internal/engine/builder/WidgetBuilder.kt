/*
 * Turns one InAppWidget into an Android View by dispatching on its view type to the matching
 * widget class. Shared setup is then applied to the result. Every view gets an id derived from the
 * widget id, is made clickable, and gets its next-focus links and its focusability from the widget
 * style. Its actions are attached last. For focusable views, a focus listener sets a key listener
 * whenever focus arrives and updates the text size on every focus change. Widget creation
 * exceptions are not caught here and propagate to the caller.
 */
package com.moengage.inapp.internal.engine.builder

import android.view.View
import android.widget.RelativeLayout
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.WIDGET_BASE_ID
import com.moengage.inapp.internal.engine.addAction
import com.moengage.inapp.internal.engine.addNextFocusToTheView
import com.moengage.inapp.internal.engine.setOnKeyListener
import com.moengage.inapp.internal.engine.updateTextSizeOnFocusChange
import com.moengage.inapp.internal.engine.builder.widgets.ButtonWidget
import com.moengage.inapp.internal.engine.builder.widgets.CloseButtonWidget
import com.moengage.inapp.internal.engine.builder.widgets.ImageWidget
import com.moengage.inapp.internal.engine.builder.widgets.RatingWidget
import com.moengage.inapp.internal.engine.builder.widgets.TextWidget
import com.moengage.inapp.internal.engine.builder.widgets.VideoWidget
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.exceptions.ImageNotFoundException
import com.moengage.inapp.internal.exceptions.VideoNotFoundException
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.WidgetBuilderMeta
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.ViewType
import com.moengage.inapp.internal.setScreenReaderFocusable

internal class WidgetBuilder(private val widgetBuilderMeta: WidgetBuilderMeta) {

    private val tag = "${MODULE_TAG}WidgetBuilder"

    /**
     * Thrown by the widget classes when a view cannot be built, for example when a referenced
     * image or video is absent; build does not catch them.
     */
    @Throws(ImageNotFoundException::class, CouldNotCreateViewException::class, VideoNotFoundException::class)
    fun build(
        widget: InAppWidget,
        parentOrientation: Orientation,
        primaryContainer: RelativeLayout,
        toExclude: ViewDimension,
        inAppView: View,
        updateStartFocusView: (View) -> Unit
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createWidget() : Creating widget:$widget"
        }
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag createWidget() : toExclude: $toExclude"
        }
        // The when is exhaustive over ViewType, so a new enum value fails compilation until it
        // gets a branch. Text and feedback text share TextWidget, and both rating types share
        // RatingWidget, which receives the type.
        val view = when (widget.viewType) {
            ViewType.TEXT, ViewType.FEEDBACK_TEXT -> {
                // Only the text and button widgets receive the updateStartFocusView callback.
                TextWidget(widgetBuilderMeta, updateStartFocusView).create(widget, parentOrientation, toExclude)
            }

            ViewType.IMAGE -> {
                ImageWidget(widgetBuilderMeta, primaryContainer).create(widget, parentOrientation, toExclude)
            }

            ViewType.BUTTON -> {
                ButtonWidget(widgetBuilderMeta, updateStartFocusView).create(widget, parentOrientation, toExclude)
            }

            ViewType.RATING -> {
                RatingWidget(widgetBuilderMeta, ViewType.RATING, inAppView).create(widget, parentOrientation, toExclude)
            }

            ViewType.VIDEO -> {
                VideoWidget(widgetBuilderMeta, primaryContainer).create(widget, parentOrientation, toExclude)
            }

            ViewType.CUSTOM_RATING -> {
                RatingWidget(widgetBuilderMeta, ViewType.CUSTOM_RATING, inAppView)
                    .create(widget, parentOrientation, toExclude)
            }

            ViewType.CLOSE_BUTTON -> {
                CloseButtonWidget(widgetBuilderMeta).create(widget, parentOrientation, toExclude)
            }
        }
        // Offsets the widget id: widget id 7 gives view id 30007, so distinct widget ids map to
        // distinct view ids.
        view.id = WIDGET_BASE_ID + widget.id
        view.isClickable = true
        addNextFocusToTheView(widgetBuilderMeta.sdkInstance, view, widget.nextFocusNavigation)
        val isFocusable = widget.component.style.isFocusable
        view.isFocusable = isFocusable
        view.isFocusableInTouchMode = isFocusable
        // Must run after focusability is set, because addActionToWidget installs its focus
        // listener only when the view is already focusable.
        addActionToWidget(view, widget, inAppView)

        view.setScreenReaderFocusable()
        return view
    }

    private fun addActionToWidget(
        widgetView: View,
        inAppWidget: InAppWidget,
        inAppView: View,
    ) {
        widgetBuilderMeta.sdkInstance.logger.log {
            "$tag addActionToWidget() : adding action to inAppWidget:$inAppWidget"
        }
        addAction(
            widgetBuilderMeta.sdkInstance,
            widgetView,
            inAppWidget.actions,
            inAppView,
            widgetBuilderMeta.payload
        )

        if (widgetView.isFocusable) {
            widgetBuilderMeta.sdkInstance.logger.log {
                "$tag addActionToWidget() : adding focus change listener"
            }
            // Every throwable is caught, so a failure in focus handling is logged instead of
            // propagating out of the listener.
            widgetView.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                try {
                    widgetBuilderMeta.sdkInstance.logger.log {
                        "$tag onFocusChange() : hasFocus: $hasFocus"
                    }
                    // The key listener is set each time focus is gained, not once at build time,
                    // while the text size update below runs on both gaining and losing focus.
                    if (hasFocus) {
                        setOnKeyListener(
                            widgetBuilderMeta.context,
                            widgetBuilderMeta.sdkInstance,
                            view,
                            inAppView,
                            widgetBuilderMeta.payload
                        )
                    }
                    updateTextSizeOnFocusChange(
                        widgetBuilderMeta.sdkInstance,
                        view,
                        inAppWidget,
                        hasFocus
                    )
                } catch (t: Throwable) {
                    widgetBuilderMeta.sdkInstance.logger.log(Logger.ERROR, t) { "$tag onFocusChange() :" }
                }
            }
        }
    }
}
