/*
 * Helpers of the native view engine and its widget and nudge builders: click actions, TV focus and
 * the back key, colours, borders and backgrounds, gravity and alignment, bitmaps, hiding the soft
 * keyboard, and the removal of in-apps when they are dismissed or the app goes to the background.
 * The *Log objects beside this file are the log lines of these functions.
 */
package com.moengage.inapp.internal.engine

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.isTelevision
import com.moengage.inapp.internal.ActionHandler
import com.moengage.inapp.internal.ConfigurationChangeHandler
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.MOENGAGE_ACTIVITY_FULLY_QUALIFIED_NAME
import com.moengage.inapp.internal.WIDGET_BASE_ID
import com.moengage.inapp.internal.ATTR_VAL_APP_BACKGROUND
import com.moengage.inapp.internal.toInAppConfigMeta
import com.moengage.inapp.internal.trackAutoDismiss
import com.moengage.inapp.internal.trackInAppDismissed
import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border
import com.moengage.inapp.internal.model.CampaignPayload
import com.moengage.inapp.internal.model.Color
import com.moengage.inapp.internal.model.Font
import com.moengage.inapp.internal.model.InAppWidget
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.actions.RatingChangeAction
import com.moengage.inapp.internal.model.actions.SetTextAction
import com.moengage.inapp.internal.model.configmeta.HtmlNudgeConfigMeta
import com.moengage.inapp.internal.model.configmeta.InAppConfigMeta
import com.moengage.inapp.internal.model.configmeta.NudgeConfigMeta
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.enums.TemplateAlignment
import com.moengage.inapp.internal.model.enums.ViewAlignment
import com.moengage.inapp.internal.model.style.ButtonStyle
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.FocusedStateTextStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.internal.model.style.NextFocusNavigation
import com.moengage.inapp.internal.model.style.TextStyle
import com.moengage.inapp.internal.engine.utils.transformMargin
import com.moengage.inapp.internal.repository.InAppGlobalCache
import com.moengage.inapp.model.CampaignData
import com.moengage.inapp.model.actions.Action
import com.moengage.inapp.model.enums.InAppPosition
import kotlin.math.max

internal const val TAG = "${MODULE_TAG}ViewEngineUtils"

/**
 * Makes a click on [view] run [actions] in order through [ActionHandler], against the whole
 * in-app view. A null list sets no click listener.
 */
internal fun addAction(
    sdkInstance: SdkInstance,
    view: View,
    actions: List<Action>?,
    inAppView: View,
    payload: CampaignPayload
) {
    sdkInstance.logger.log(message = AddActionStartLog)
    if (actions == null) {
        sdkInstance.logger.log(message = AddActionNoActionTypeLog)
        return
    }
    view.setOnClickListener { onClick(sdkInstance, actions, inAppView, payload) }
}

private fun onClick(sdkInstance: SdkInstance, actions: List<Action>, inAppView: View, payload: CampaignPayload) {
    try {
        sdkInstance.logger.log(message = OnClickExecuteListLog(actions))
        // The activity is looked up at click time; without one the click is dropped.
        val activity = InAppModuleManager.activity
        if (activity == null) {
            sdkInstance.logger.log(message = OnClickActivityNullLog)
            return
        }
        val actionHandler = ActionHandler(activity, sdkInstance)
        for (action in actions) {
            sdkInstance.logger.log(message = OnClickExecuteActionLog(action))
            actionHandler.onActionPerformed(inAppView, action, payload)
        }
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, OnClickErrorLog)
    }
}

/**
 * Points the D-pad focus moves of [view] at the views of the widgets named in [nextFocusNavigation].
 */
internal fun addNextFocusToTheView(sdkInstance: SdkInstance, view: View, nextFocusNavigation: NextFocusNavigation?) {
    if (nextFocusNavigation == null) {
        sdkInstance.logger.log(message = AddNextFocusNullNavigationLog)
        return
    }
    view.nextFocusUpId = WIDGET_BASE_ID + nextFocusNavigation.up
    view.nextFocusRightId = WIDGET_BASE_ID + nextFocusNavigation.right
    view.nextFocusDownId = WIDGET_BASE_ID + nextFocusNavigation.down
    view.nextFocusLeftId = WIDGET_BASE_ID + nextFocusNavigation.left
    sdkInstance.logger.log(message = AddNextFocusSetLog)
}

/**
 * Finishes [activity] when it is the library's own in-app activity.
 */
internal fun dismissMoEngageActivityIfNeeded(activity: Activity?, sdkInstance: SdkInstance) {
    try {
        if (activity == null || activity.javaClass.name != MOENGAGE_ACTIVITY_FULLY_QUALIFIED_NAME) return
        sdkInstance.logger.log(message = DismissActivityStartLog)
        activity.finish()
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, DismissActivityEmptyLog)
    }
}

/**
 * Text colours of [style]: the focused-state font colour while focused, else the font colour.
 */
internal fun getFontColorStateList(sdkInstance: SdkInstance, style: TextStyle): ColorStateList =
    getFontColorStateList(sdkInstance, style.font, style.focusedStateStyle)

internal fun getFontColorStateList(sdkInstance: SdkInstance, style: ButtonStyle): ColorStateList =
    getFontColorStateList(sdkInstance, style.font, style.focusedStateStyle)

private fun getFontColorStateList(
    sdkInstance: SdkInstance,
    font: Font,
    focusedStateStyle: FocusedStateTextStyle?
): ColorStateList {
    sdkInstance.logger.log(message = FontColorStateListLog)
    val states = mutableListOf<IntArray>()
    val colors = mutableListOf<Int>()
    focusedStateStyle?.let {
        sdkInstance.logger.log(message = FontColorStateListAddingLog)
        states.add(intArrayOf(android.R.attr.state_focused))
        colors.add(it.font.color.getColor())
    }
    states.add(intArrayOf())
    colors.add(font.color.getColor())
    return ColorStateList(states.toTypedArray(), colors.toIntArray())
}

/**
 * Draws the drawable resource [resId] into a new bitmap, or returns null if that fails.
 */
internal fun SdkInstance.generateBitmapFromRes(context: Context, @DrawableRes resId: Int): Bitmap? {
    return try {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        val bitmap = Bitmap.createBitmap(
            max(1, drawable.intrinsicWidth),
            max(1, drawable.intrinsicHeight),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        bitmap
    } catch (t: Throwable) {
        logger.log(Logger.ERROR, t, GenerateBitmapLog)
        null
    }
}

/**
 * On TV, forgets the view of the dismissed campaign, drops its auto-dismiss runnable and finishes
 * the library's activity if the in-app was shown in it.
 */
internal fun handleDismissForTV(context: Context, sdkInstance: SdkInstance, campaignId: String) {
    try {
        sdkInstance.logger.log(message = HandleDismissTvLog)
        if (!context.isTelevision()) return
        sdkInstance.logger.log(message = HandleDismissTvHandleLog)
        InAppGlobalCache.visibleCampaignsView.remove(campaignId)
        val activity = InAppModuleManager.activity ?: return
        sdkInstance.logger.log(message = HandleDismissTvRunnablesLog)
        InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
            .removeAutoDismissRunnable(activity.javaClass.name, campaignId)
        dismissMoEngageActivityIfNeeded(activity, sdkInstance)
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, HandleDismissTvEmptyLog)
    }
}

/**
 * On TV, hides the soft keyboard opened for the focused [view] so an in-app is not drawn under it.
 */
internal fun hideSoftKeyBoard(sdkInstance: SdkInstance, view: View?) {
    try {
        sdkInstance.logger.log(message = HideKeyboardLog)
        if (view == null) {
            sdkInstance.logger.log(message = HideKeyboardNoFocusLog)
            return
        }
        if (!view.context.isTelevision()) {
            sdkInstance.logger.log(message = HideKeyboardNotTvLog)
            return
        }
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, HideKeyboardEmptyLog)
    }
}

/**
 * Releases the position and campaign of a dismissed nudge on [activityName] from the module's
 * caches, so the position can show another nudge.
 */
internal fun removeNonIntrusiveNudgeFromCache(
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta,
    activityName: String
) {
    try {
        val position = when (inAppConfigMeta) {
            is NudgeConfigMeta -> inAppConfigMeta.position
            is HtmlNudgeConfigMeta -> inAppConfigMeta.position
            else -> return
        }
        InAppModuleManager.removeVisibleNudgePosition(position, activityName)
        InAppInstanceProvider.getCacheForInstance(sdkInstance)
            .removeVisibleNonIntrusiveNudge(inAppConfigMeta.campaignId, activityName)
        ConfigurationChangeHandler.getInstance().removeNudgeInAppFromConfigCache(inAppConfigMeta)
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, RemoveNudgeFromCacheLog)
    }
}

/**
 * On TV, in-apps don't outlive the app going to the background: each visible in-app of this
 * instance is removed and reported as auto-dismissed with the source "app_background".
 */
internal fun removeViewOnAppBackgroundIfRequired(context: Context, sdkInstance: SdkInstance) {
    try {
        sdkInstance.logger.log(message = RemoveViewOnBackgroundLog)
        if (!context.isTelevision()) {
            sdkInstance.logger.log(message = RemoveViewOnBackgroundNotTvLog)
            return
        }
        val viewHandler = InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
        // The module's onStop has already cleared the current activity, so each visible in-app is
        // looked up on the activity that its view was built with.
        InAppGlobalCache.visibleCampaignsView.toList().forEach { (campaignId, view) ->
            val activity = view.context as? Activity ?: return@forEach
            val inApp = InAppGlobalCache.getAllVisibleInAppForInstance(sdkInstance, activity.javaClass.name)[campaignId]
                ?: return@forEach
            if (viewHandler.dismissInApp(context, inApp, view)) {
                trackAutoDismiss(context, sdkInstance, inApp, ATTR_VAL_APP_BACKGROUND)
            }
            dismissMoEngageActivityIfNeeded(activity, sdkInstance)
        }
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, RemoveViewOnBackgroundLog)
    }
}

/**
 * Makes the back key on [view] dismiss the in-app: the exit animation (if any) is set, the in-app
 * view is removed and the dismissal is recorded.
 */
internal fun setOnKeyListener(
    context: Context,
    sdkInstance: SdkInstance,
    view: View,
    inAppView: View,
    payload: CampaignPayload
) {
    sdkInstance.logger.log(message = SetOnKeyListenerLog)
    view.setOnKeyListener { _, keyCode, event ->
        try {
            sdkInstance.logger.log(message = SetOnKeyListenerKeyEventLog(event, keyCode))
            if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
                return@setOnKeyListener false
            }
            sdkInstance.logger.log(message = SetOnKeyListenerBackLog)
            if (setExitAnimation(context, inAppView, payload)) sdkInstance.logger.log(message = SetOnKeyListenerAnimateLog)
            sdkInstance.logger.log(message = SetOnKeyListenerRemovingViewLog)
            val viewHandler = InAppInstanceProvider.getControllerForInstance(sdkInstance).viewHandler
            if (viewHandler.dismissInApp(context, payload.toInAppConfigMeta(sdkInstance), inAppView)) {
                trackInAppDismissed(
                    context,
                    sdkInstance,
                    CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext)
                )
            }
            true
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, t, SetOnKeyListenerColonLog)
            false
        }
    }
}

/**
 * Sets the exit animation of a native in-app's primary container, if it has one, on [inAppView]
 * before the in-app is removed (by the back key or a DISMISS action); true when it did.
 */
internal fun setExitAnimation(context: Context, inAppView: View, payload: CampaignPayload): Boolean {
    if (payload !is NativeCampaignPayload) return false
    val exit = (payload.primaryContainer.style as ContainerStyle).animation?.exit ?: return false
    if (exit == -1) return false
    inAppView.animation = AnimationUtils.loadAnimation(context, exit).apply { fillAfter = true }
    return true
}

/**
 * Takes the key events for the in-app: [focusView] (the widget chosen to start with, else the
 * in-app view) gets the focus and the back-key handling.
 */
internal fun handleBackPress(
    sdkInstance: SdkInstance,
    context: Context,
    focusView: View,
    inAppView: View,
    payload: CampaignPayload
) {
    try {
        focusView.isFocusable = true
        focusView.isFocusableInTouchMode = true
        focusView.requestFocus()
        setOnKeyListener(context, sdkInstance, focusView, inAppView, payload)
    } catch (t: Throwable) {
        sdkInstance.logger.log(Logger.ERROR, t, SetOnKeyListenerPrefixLog)
    }
}

/**
 * The button background: the focused-state background and border while focused, else the
 * button's own.
 */
internal fun getStateLisDrawable(sdkInstance: SdkInstance, densityScale: Float, style: ButtonStyle): Drawable {
    sdkInstance.logger.log(message = StateListDrawableLog)
    val drawable = StateListDrawable()
    style.focusedStateStyle?.let {
        drawable.addState(
            intArrayOf(android.R.attr.state_focused),
            getBackgroundDrawable(it.background, it.border, densityScale)
        )
    }
    drawable.addState(intArrayOf(), getBackgroundDrawable(style.background, style.border, densityScale))
    sdkInstance.logger.log(message = StateListDrawableCompletedLog)
    return drawable
}

private fun getBackgroundDrawable(background: Background?, border: Border?, densityScale: Float): GradientDrawable {
    val drawable = GradientDrawable()
    background?.color?.let { drawable.setColor(it.getColor()) }
    if (border != null) getBorder(border, drawable, densityScale)
    return drawable
}

/**
 * A new drawable with the rounded corners and stroke of [border].
 */
internal fun getBorder(border: Border, densityScale: Float): GradientDrawable =
    getBorder(border, GradientDrawable(), densityScale)

/**
 * Gives [drawable] the rounded corners and stroke of [border]; sizes are in dp.
 */
internal fun getBorder(border: Border, drawable: GradientDrawable, densityScale: Float): GradientDrawable {
    if (border.radius != 0.0) drawable.cornerRadius = (border.radius * densityScale).toFloat()
    if (border.color != null && border.width != 0.0) {
        drawable.setStroke((border.width * densityScale).toInt(), border.color.getColor())
    }
    return drawable
}

/**
 * The Android colour int of this colour.
 */
internal fun Color.getColor(): Int =
    android.graphics.Color.argb((alpha * 255.0f).toInt(), red, green, blue)

/**
 * Sets the gravity of a widget inside its parent container from the style's view alignment. A
 * vertical parent can only place it horizontally and a horizontal parent only vertically, so a
 * centre alignment means the centre along that axis.
 */
internal fun setLayoutGravity(layoutParams: ViewGroup.LayoutParams, parentOrientation: Orientation, style: InAppStyle) {
    val gravity = when (style.viewAlignment) {
        ViewAlignment.CENTER ->
            if (parentOrientation == Orientation.VERTICAL) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
        else -> viewAlignmentToGravity(style.viewAlignment) ?: return
    }
    when (layoutParams) {
        is LinearLayout.LayoutParams -> layoutParams.gravity = gravity
        is FrameLayout.LayoutParams -> layoutParams.gravity = gravity
    }
}

/**
 * Places a nudge at its position on the screen.
 */
internal fun setLayoutGravity(sdkInstance: SdkInstance, layoutParams: FrameLayout.LayoutParams, position: InAppPosition) {
    layoutParams.gravity = getLayoutGravityFromPositionForHtmlNudge(sdkInstance, position)
}

/**
 * Places the pop-up inside the primary container by the template alignment.
 */
internal fun alignContainer(sdkInstance: SdkInstance, view: View, alignment: TemplateAlignment) {
    sdkInstance.logger.log { "$TAG alignContainer() : alignment: $alignment" }
    val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
    when (alignment) {
        TemplateAlignment.CENTER -> layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        TemplateAlignment.TOP_LEFT -> {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        TemplateAlignment.TOP_RIGHT -> {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        TemplateAlignment.BOTTOM_LEFT -> {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        TemplateAlignment.BOTTOM_RIGHT -> {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
    }
    view.layoutParams = layoutParams
}

/**
 * Sets the style's margins, converted against [viewDimension], on these layout params.
 */
internal fun ViewGroup.MarginLayoutParams.addMarginToLayoutParams(style: InAppStyle, viewDimension: ViewDimension) {
    val margin = transformMargin(viewDimension, style.margin)
    setMargins(margin.left, margin.top, margin.right, margin.bottom)
}

internal fun View.applyBackgroundToView(drawable: Drawable?) {
    background = drawable
}

/**
 * Places a container's children by its content alignment.
 */
internal fun LinearLayout.setContainerGravity(contentAlignment: ViewAlignment) {
    viewAlignmentToGravity(contentAlignment)?.let { gravity = it }
}

internal fun getScaledBitmap(bitmap: Bitmap, dimension: ViewDimension): Bitmap =
    Bitmap.createScaledBitmap(bitmap, max(1, dimension.width), max(1, dimension.height), true)

/**
 * Keeps the children of a bordered container inside the border stroke.
 */
internal fun updateContainerPaddingIfRequired(borderWeight: Int, containerLayout: ViewGroup) {
    if (borderWeight == 0) return
    containerLayout.setPadding(
        containerLayout.paddingLeft + borderWeight,
        containerLayout.paddingTop + borderWeight,
        containerLayout.paddingRight + borderWeight,
        containerLayout.paddingBottom + borderWeight
    )
}

/**
 * The [Gravity] of an alignment, or null for [ViewAlignment.NONE].
 */
internal fun viewAlignmentToGravity(alignment: ViewAlignment): Int? = when (alignment) {
    ViewAlignment.NONE -> null
    ViewAlignment.LEFT -> Gravity.LEFT
    ViewAlignment.RIGHT -> Gravity.RIGHT
    ViewAlignment.CENTER -> Gravity.CENTER
    ViewAlignment.TOP -> Gravity.TOP
    ViewAlignment.BOTTOM -> Gravity.BOTTOM
}

/**
 * A text or button widget with a focused-state font takes that font size while focused.
 */
internal fun updateTextSizeOnFocusChange(sdkInstance: SdkInstance, view: View, widget: InAppWidget, hasFocus: Boolean) {
    val (font, focusedStateStyle) = when (val style = widget.component.style) {
        is TextStyle -> style.font to style.focusedStateStyle
        is ButtonStyle -> style.font to style.focusedStateStyle
        else -> return
    }
    if (focusedStateStyle == null || view !is TextView) return
    view.textSize = if (hasFocus) focusedStateStyle.font.size else font.size
    sdkInstance.logger.log { "$TAG updateTextSizeOnFocusChange() : hasFocus: $hasFocus textSize: ${view.textSize}" }
}

internal fun List<Action>?.filterRatingChangeActionFromList(): RatingChangeAction? =
    this?.firstOrNull { it is RatingChangeAction } as RatingChangeAction?

/**
 * Fills the text that every set-text action in [actions] will write.
 */
internal fun addContentToSetTextAction(actions: List<Action>, content: String) {
    actions.forEach { if (it is SetTextAction) it.content = content }
}
