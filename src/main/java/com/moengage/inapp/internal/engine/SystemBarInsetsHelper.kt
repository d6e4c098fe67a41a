/*
 * Reports whether the status and navigation bars are visible and whether the current activity
 * draws edge to edge, by reading the root window insets of its decor view. Each public check runs
 * through withWindowInsets, which returns a fallback when there is no activity, no insets yet or
 * any throwable: true for the visibility checks, false for the edge-to-edge check.
 */
package com.moengage.inapp.internal.engine

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.InAppModuleManager

internal object SystemBarInsetsHelper {

    private const val TAG = "InApp_10.3.0_SystemBarInsetsHelper"

    fun isStatusBarVisible(): Boolean {
        return withWindowInsets(defaultValue = true) { insets ->
            insets.isVisible(WindowInsetsCompat.Type.statusBars()).also {
                Logger.print {
                    "$TAG isStatusBarVisible() : $it"
                }
            }
        }
    }

    fun isNavigationBarVisible(): Boolean {
        return withWindowInsets(defaultValue = true) { insets ->
            insets.isVisible(WindowInsetsCompat.Type.navigationBars()).also {
                Logger.print {
                    "$TAG isNavigationBarVisible() : $it"
                }
            }
        }
    }

    /**
     * Reading the insets while ignoring visibility means a hidden navigation bar still counts; any
     * nonzero left, right or bottom inset, for example bottom=48, gives true, while all zeros give
     * false.
     */
    fun isEdgeToEdge(): Boolean {
        return withWindowInsets(defaultValue = false) { insets ->
            val navInsets =
                insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
            (navInsets.left > 0 || navInsets.right > 0 || navInsets.bottom > 0).also {
                Logger.print {
                    "$TAG isEdgeToEdge() : $it, navInsets=[left=${navInsets.left}, right=${navInsets.right}, bottom=${navInsets.bottom}]"
                }
            }
        }
    }

    private fun <T> withWindowInsets(
        defaultValue: T,
        block: (WindowInsetsCompat) -> T
    ): T {
        return try {
            val activity = InAppModuleManager.activity ?: return defaultValue
            val decorView = activity.window.decorView
            // Insets are null before the view is attached, so the fallback is returned.
            val windowInsets = ViewCompat.getRootWindowInsets(decorView) ?: return defaultValue
            block(windowInsets)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG withWindowInsets() : " }
            defaultValue
        }
    }
}
