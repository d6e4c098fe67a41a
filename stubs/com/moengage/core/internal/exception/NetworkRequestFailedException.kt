/*
 * Stand-in for the core SDK's network exceptions.
 */
package com.moengage.core.internal.exception

/** A request reached no server or was answered with a failure. */
public class NetworkRequestFailedException(message: String) : Exception(message)

/** The network is off for this SDK instance (account or SDK disabled), so no request was made. */
public class NetworkRequestDisabledException(message: String) : Exception(message)
