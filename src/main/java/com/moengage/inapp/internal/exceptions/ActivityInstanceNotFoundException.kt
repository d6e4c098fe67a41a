/*
 * An Exception subclass that adds nothing beyond the message passed in.
 */
package com.moengage.inapp.internal.exceptions

internal class ActivityInstanceNotFoundException(message: String) : Exception(message)
