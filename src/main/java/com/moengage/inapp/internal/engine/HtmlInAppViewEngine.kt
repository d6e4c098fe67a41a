/*
 * Builds the full-height container for an HTML in-app campaign, loads the campaign's stored web
 * content into it and lets the back key dismiss it. The container starts with a top margin equal
 * to the status bar height and may get landscape margins through the inherited setContainerMargin.
 * It then hosts a web view pointed at the campaign's HTML assets path. Back presses reach the
 * container only because it is made focusable and takes focus; they become a dismiss action
 * handled by ActionHandler.
 */
package com.moengage.inapp.internal.engine

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.ActionHandler
import com.moengage.inapp.internal.HTML_CONTAINER_ID
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.HtmlCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.actions.DismissAction
import com.moengage.inapp.internal.repository.InAppFileManager
import com.moengage.inapp.model.enums.ActionType

internal class HtmlInAppViewEngine(
    context: Context,
    sdkInstance: SdkInstance,
    payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta,
) : HtmlViewEngine(context, sdkInstance, payload, viewCreationMeta) {

    private val tag = "${MODULE_TAG}HtmlInAppViewEngine"

    override fun createPrimaryContainer(): View {
        // Uses the current activity as the view context, not the engine's context field.
        val containerLayout = RelativeLayout(InAppModuleManager.getCurrentActivity())
        // id of the html in-app container
        containerLayout.id = HTML_CONTAINER_ID

        val layoutParams = RelativeLayout.LayoutParams(
            parentViewDimensions.width,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        layoutParams.setMargins(0, statusBarHeight, 0, 0)
        // Layout params must be attached before setContainerMargin, because its inset listener
        // reads them back from the container.
        containerLayout.layoutParams = layoutParams
        setContainerMargin(sdkInstance, containerLayout)

        createWebView(
            containerLayout = containerLayout,
            InAppFileManager(
                context = context,
                sdkInstance = sdkInstance
            ).getHtmlAssetsPath(payload.campaignId)
        )

        // Runs after the web view is added, so the container's focus request happens with its
        // child already in place.
        handleBackPress(containerLayout)

        // FOCUS_AFTER_DESCENDANTS lets the web view take focus first; the container only gets it
        // when no child wants it.
        containerLayout.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        return containerLayout
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun handleBackPress(inAppView: View) {
        sdkInstance.logger.log { "$tag handleBackPress() : " }

        // Key events go only to a focused view, so the container must be focusable in touch mode
        // and request focus itself.
        inAppView.isClickable = true
        inAppView.isFocusable = true
        inAppView.isFocusableInTouchMode = true
        inAppView.requestFocus()

        inAppView.setOnFocusChangeListener { v, hasFocus ->
            sdkInstance.logger.log {
                "$tag handleBackPress(): onFocusChanged() : id: ${v.id} hasFocus:$hasFocus focusId: ${v.findFocus()?.id}"
            }
        }

        inAppView.setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener try {
                sdkInstance.logger.log { "$tag handleBackPress() : onKey() : $keyCode ${event.action}" }
                //if user pressed "back" key
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    sdkInstance.logger.log { "$tag handleBackPress() : on back button pressed" }
                    dismissInApp()
                    return@setOnKeyListener true
                }
                false
            } catch (e: Throwable) {
                sdkInstance.logger.log(Logger.ERROR, e) { "$tag handleBackPress(): onKey() : " }
                return@setOnKeyListener false
            }
        }
    }

    private fun dismissInApp() {
        // Does nothing when the inherited inAppView is null; otherwise that view is passed as the
        // source of the dismiss action.
        inAppView?.run {
            val actionHandler = ActionHandler(
                InAppModuleManager.getCurrentActivity(),
                sdkInstance
            )
            actionHandler.onActionPerformed(
                v = this,
                action = DismissAction(actionType = ActionType.DISMISS),
                payload
            )
        }
    }
}
