/*
 * Stand-in for the core SDK's network result: what a repository call hands back after parsing.
 */
package com.moengage.core.internal.model

/**
 * Outcome of a remote repository call.
 */
public sealed class NetworkResult

/**
 * The call succeeded; [data] is the parsed response (a model of the calling module, or null).
 */
public class ResultSuccess(public val data: Any? = null) : NetworkResult()

/**
 * The call failed; [data] carries what the parser made of the failure, if anything.
 */
public class ResultFailure(public val data: Any? = null) : NetworkResult()
