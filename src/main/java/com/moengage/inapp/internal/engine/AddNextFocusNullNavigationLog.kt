/*
 * Builds the addNextFocusToTheView() log line for a null nextFocusNavigation.
 */
package com.moengage.inapp.internal.engine

internal object AddNextFocusNullNavigationLog : () -> String {
    override fun invoke(): String = "$TAG addNextFocusToTheView() : nextFocusNavigation is null"
}
