/*
 * Package constants: the keys PARAM_ERROR_CODE and CAMPAIGNS and the status PARSING_ERROR_STATUS.
 */
package com.moengage.inapp.internal.repository

internal const val PARAM_ERROR_CODE = "code"

internal const val CAMPAIGNS = "campaigns"

internal const val PARSING_ERROR_STATUS = 2001
