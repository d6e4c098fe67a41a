/*
 * Stand-in for the core SDK's raw HTTP response, as its HTTP client returns it to a module's API manager.
 */
package com.moengage.core.internal.rest

/**
 * Raw outcome of one HTTP request.
 */
public sealed class NetworkResponse

/**
 * A 2xx answer with its body.
 */
public class ResponseSuccess(public val data: String) : NetworkResponse()

/**
 * Any other answer: [errorCode] is the HTTP status (or -1 when the server could not be reached) and
 * [errorMessage] the body or the error's message.
 */
public class ResponseFailure(public val errorCode: Int, public val errorMessage: String) : NetworkResponse()
