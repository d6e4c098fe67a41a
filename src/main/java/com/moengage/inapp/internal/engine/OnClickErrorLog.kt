/*
 * Builds the onClick() error log line, which carries no exception detail itself.
 */
package com.moengage.inapp.internal.engine

internal object OnClickErrorLog : () -> String {
    override fun invoke(): String = "$TAG onClick() : Error."
}
