/*
 * Stand-in for the maker's core SDK's result callbacks, written from this library's calls.
 */
package com.moengage.core.listeners

public fun interface SuccessCallback<in T> {
    public fun onSuccess(data: T)
}

public fun interface FailureCallback {
    public fun onFailure(exception: Exception)
}
