/*
 * Stand-in for the maker's core SDK's background listener, written from this library's calls.
 */
package com.moengage.core.internal.listeners

import android.content.Context

public interface AppBackgroundListenerInternal {
    public fun onAppBackground(context: Context)
}
