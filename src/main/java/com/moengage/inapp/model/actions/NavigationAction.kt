package com.moengage.inapp.model.actions

import com.moengage.inapp.model.enums.ActionType
import com.moengage.inapp.model.enums.NavigationType

/**
 * Action to open a screen, deep link or rich landing page.
 *
 * @param navigationType what [navigationUrl] names. Reference [NavigationType].
 * @param navigationUrl the screen's class name or the URL.
 * @param keyValuePairs extras to pass along, if any.
 */
class NavigationAction internal constructor(
    actionType: ActionType,
    val navigationType: NavigationType,
    val navigationUrl: String,
    val keyValuePairs: Map<String, Any>?
) : Action(actionType) {
    override fun toString(): String =
        "NavigationAction(navigationType=$navigationType, navigationUrl='$navigationUrl', keyValuePairs=$keyValuePairs) ${super.toString()}"
}
