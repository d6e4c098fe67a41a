package com.moengage.inapp.internal.repository

/**
 * Named error code for a personalisation failure.
 */
private const val ERROR_CODE_PERSONALISATION_FAILURE = 409

private const val ERROR_CODE_UPDATE_STATE = 410
